/*
 * Wraps a DStream so that each batch RDD is replaced by an ErrorHandlingRDD built with the given
 * error handler builder. The slide interval comes from the parent, and the parent is the only
 * dependency, so batches line up with the parent's batches.
 */
package org.jalbebex.spark.rdd.trycatch.streaming

import org.apache.spark.rdd.RDD
import org.apache.spark.streaming.dstream.DStream
import org.apache.spark.streaming.{Duration, Time}
import org.jalbebex.spark.rdd.trycatch.ErrorHandlingRDD
import org.jalbebex.spark.rdd.trycatch.TryCatchHelpers.errorHandlerBuilder

import scala.reflect.ClassTag

class ErrorHandlingDStream[T : ClassTag](parent: DStream[T], errorHandlerBuilder: errorHandlerBuilder[Any]) extends DStream[T](parent.context) {

  override def slideDuration: Duration = parent.slideDuration

  override def dependencies: List[DStream[_]] = List(parent)

  /**
   * When the parent has no RDD for this batch time, the result stays None. Otherwise the parent's
   * RDD is wrapped, with the same builder shared by every batch.
   */
  override def compute(validTime: Time): Option[RDD[T]] =
    parent.compute(validTime) match {
      case Some(rdd) => Option(new ErrorHandlingRDD[T](rdd, errorHandlerBuilder))
      case None => None
    }
}

object ErrorHandlingDStream extends Serializable {
  def forDStream[T : ClassTag](stream: DStream[T], errorHandlerBuilder: errorHandlerBuilder[Any]): ErrorHandlingDStream[T] =
    new ErrorHandlingDStream[T](stream, errorHandlerBuilder)
}
