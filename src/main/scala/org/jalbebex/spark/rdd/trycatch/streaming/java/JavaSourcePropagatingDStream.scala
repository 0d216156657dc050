/*
 * Gives Java callers source propagation. It pairs each element of a JavaDStream with itself and
 * builds a SourcePropagatingDStream, converting the Java handler into a Scala one for each
 * operation name. The result is returned as a JavaDStream.
 */
package org.jalbebex.spark.rdd.trycatch.streaming.java

import org.apache.spark.streaming.api.java.JavaDStream
import org.apache.spark.streaming.dstream.DStream
import org.jalbebex.spark.rdd.trycatch.ValueWithSource
import org.jalbebex.spark.rdd.trycatch.java.{JavaErrorHandler, JavaErrorHandlingRDD}
import org.jalbebex.spark.rdd.trycatch.streaming.SourcePropagatingDStream

import scala.reflect.ClassTag

class JavaSourcePropagatingDStream[T, S](stream: DStream[ValueWithSource[T, S]],
                                         errorHandler: JavaErrorHandler[ValueWithSource[_, S]])
                                        (implicit tt: ClassTag[T], st: ClassTag[S])
  extends JavaDStream[T](new SourcePropagatingDStream[T, S](stream, op => JavaErrorHandlingRDD.toScalaErrorHandlerFn(errorHandler)(op)))

object JavaSourcePropagatingDStream extends Serializable {
  def fromSource[S](source: JavaDStream[S], errorHandler: JavaErrorHandler[ValueWithSource[_, S]]): JavaDStream[S] =
    // The value tag and the source tag both come from fakeClassTag, because Java callers cannot
    // provide either one.
    new JavaSourcePropagatingDStream[S, S](SourcePropagatingDStream.asVWS(source.dstream), errorHandler)(JavaErrorHandlingRDD.fakeClassTag, JavaErrorHandlingRDD.fakeClassTag)

}
