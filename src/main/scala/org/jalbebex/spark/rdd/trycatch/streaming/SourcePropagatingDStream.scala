/*
 * Turns a stream of ValueWithSource pairs into a stream of plain values by wrapping each batch RDD
 * in a SourcePropagatingRDD that gets the error handler builder. The companion first pairs each
 * source element with itself, so a handler that receives a failing ValueWithSource can still see
 * the original source element. The slide interval and the single dependency come from the parent.
 */
package org.jalbebex.spark.rdd.trycatch.streaming

import org.apache.spark.rdd.RDD
import org.apache.spark.streaming.dstream.DStream
import org.apache.spark.streaming.{Duration, Time}
import org.jalbebex.spark.rdd.trycatch.TryCatchHelpers.errorHandlerBuilder
import org.jalbebex.spark.rdd.trycatch.{SourcePropagatingRDD, ValueWithSource}

import scala.reflect.ClassTag

private[jalbebex] class SourcePropagatingDStream[T, S](
                                                                  parent: DStream[ValueWithSource[T, S]],
                                                                  errorHandlerBuilder: errorHandlerBuilder[ValueWithSource[_, S]]
                                                                  )(implicit tt: ClassTag[T], st: ClassTag[S]) extends DStream[T](parent.context) {
  override def slideDuration: Duration = parent.slideDuration

  override def dependencies: List[DStream[_]] = List(parent)

  override def compute(validTime: Time): Option[RDD[T]] =
    parent.compute(validTime) match {
      case Some(rdd) => Option(new SourcePropagatingRDD[T, S](rdd, errorHandlerBuilder))
      case None => None
    }
}

object SourcePropagatingDStream extends Serializable {

  /**
   * Maps each element s to ValueWithSource(s, s), so the value and its source start out the same.
   */
  private[jalbebex] def asVWS[S](source: DStream[S]): DStream[ValueWithSource[S, S]] =
    source.map(s => new ValueWithSource(s, s))

  def fromSource[S : ClassTag](source: DStream[S], errorHandlerBuilder: errorHandlerBuilder[ValueWithSource[_, S]]): DStream[S] = {
    new SourcePropagatingDStream[S, S](asVWS(source), errorHandlerBuilder)
  }

  /**
   * Turns a three-argument handler into a builder: the builder captures the operation name and
   * returns a two-argument handler that passes all three arguments on.
   */
  def fromSource[S : ClassTag](source: DStream[S], errorHandler: (String, ValueWithSource[_, S], Throwable) => Unit): DStream[S] =
    fromSource(source, (op: String) => (x: ValueWithSource[_, S], t: Throwable) => errorHandler(op, x, t))
}
