/*
 * Wraps a JavaRDD's underlying RDD in ErrorHandlingRDD and hands it back as a JavaRDD, adapting a
 * Java callback into the Scala error handler.
 */
package org.jalbebex.spark.rdd.trycatch.java

import org.apache.spark.api.java.JavaRDD
import org.apache.spark.rdd.RDD
import org.jalbebex.spark.rdd.trycatch.{TryCatchHelpers, ErrorHandlingRDD}

import scala.language.implicitConversions
import scala.reflect.ClassTag

@FunctionalInterface
trait JavaErrorHandler[X] extends Serializable {
  def call(operation: String, input: X, exception: Throwable): Unit
}

class JavaErrorHandlingRDD[T](rdd: RDD[T], errorHandler: JavaErrorHandler[Any])(implicit tt: ClassTag[T]) extends JavaRDD[T](new ErrorHandlingRDD(rdd, JavaErrorHandlingRDD.toScalaErrorHandlerFn(errorHandler)))

object JavaErrorHandlingRDD extends Serializable {
  /**
   * Casts the AnyRef tag to any T so fromRDD needs no ClassTag from its caller.
   */
  private[jalbebex] def fakeClassTag[T]: ClassTag[T] = ClassTag.AnyRef.asInstanceOf[ClassTag[T]]
  /**
   * Curried: the operation name is bound first, then each input and exception are forwarded with
   * it to call.
   */
  implicit def toScalaErrorHandlerFn[X](jErrorHandler: JavaErrorHandler[X])(op: String): TryCatchHelpers.errorHandlerFn[X] =
    (input: X, ex: Throwable) => jErrorHandler.call(op, input, ex)

  def fromRDD[T](rdd: JavaRDD[T], errorHandler: JavaErrorHandler[Any]): JavaRDD[T] = {
    new JavaErrorHandlingRDD(rdd.rdd, errorHandler)(fakeClassTag[T])
  }
}
