/*
 * Makes ErrorHandlingDStream usable from Java. The Java handler is converted into a Scala handler
 * function for each operation name, and the resulting stream is wrapped as a JavaDStream.
 */
package org.jalbebex.spark.rdd.trycatch.streaming.java

import org.apache.spark.streaming.api.java.JavaDStream
import org.apache.spark.streaming.dstream.DStream
import org.jalbebex.spark.rdd.trycatch.java.{JavaErrorHandler, JavaErrorHandlingRDD}
import org.jalbebex.spark.rdd.trycatch.streaming.ErrorHandlingDStream

import scala.reflect.ClassTag

class JavaErrorHandlingDStream[T](dstream: DStream[T], errorHandler: JavaErrorHandler[Any])(implicit val tt: ClassTag[T])
  extends JavaDStream[T](
    new ErrorHandlingDStream[T](
      dstream,
      op => JavaErrorHandlingRDD.toScalaErrorHandlerFn(errorHandler)(op)
    )
  )

object JavaErrorHandlingDStream extends Serializable {
  def fromStream[T](stream: JavaDStream[T], errorHandler: JavaErrorHandler[Any]): JavaDStream[T] =
    // Java callers cannot supply a ClassTag, so the tag comes from
    // JavaErrorHandlingRDD.fakeClassTag.
    new JavaErrorHandlingDStream[T](stream.dstream, errorHandler)(JavaErrorHandlingRDD.fakeClassTag)

}
