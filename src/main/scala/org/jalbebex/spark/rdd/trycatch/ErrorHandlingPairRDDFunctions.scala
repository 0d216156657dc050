/*
 * Adds error-tolerant pair-RDD operations to an ErrorHandlingRDD of key-value pairs. Each override
 * runs the standard Spark operation with the user functions wrapped by the try-catch helpers. It
 * then rewraps the output with the same handler builder, so chained pair operations stay
 * error-handled. The companion's implicit conversion supplies these functions.
 */
package org.jalbebex.spark.rdd.trycatch

import org.apache.spark.Partitioner
import org.apache.spark.rdd.{PairRDDFunctions, RDD}
import org.apache.spark.serializer.Serializer

import scala.reflect.ClassTag

private[jalbebex] class ErrorHandlingPairRDDFunctions[K, V](
  val self: ErrorHandlingRDD[(K, V)],
  val errorHandlerBuilder: TryCatchHelpers.errorHandlerBuilder[Any]
)(	implicit kt: ClassTag[K],
  vt: ClassTag[V],
  ord: Ordering[K] = null
) extends PairRDDFunctions[K, V](self){

  import TryCatchHelpers._

  /**
   * Runs a plain transformation on the wrapped RDD and rewraps its output with the same handler
   * builder.
   */
  private def asEHPRDD[U](tx: RDD[(K,V)] => RDD[(K,U)]) = new ErrorHandlingRDD(
    tx(self),
    errorHandlerBuilder
  )

  override def combineByKeyWithClassTag[C](
    createCombiner: V => C,
    mergeValue: (C, V) => C,
    mergeCombiners: (C, C) => C,
    partitioner: Partitioner,
    mapSideCombine: Boolean = true,
    serializer: Serializer = null)(implicit ct: ClassTag[C]): RDD[(K, C)]={
    // Value used in place of a combiner whose computation failed
    val zeroValue = null.asInstanceOf[C]
    // One handler, named after the operation, serves all three combiner functions.
    val errorHandler = errorHandlerBuilder("combineByKeyWithClassTag")
    asEHPRDD( _.combineByKeyWithClassTag(
      tryCatchAndHandle( createCombiner, zeroValue, errorHandler)(vt, ct),
      tryCatchAndHandle( mergeValue, zeroValue, errorHandler)(ct, vt),
      tryCatchAndHandle(mergeCombiners, zeroValue, errorHandler)(ct),
      partitioner,
      mapSideCombine,
      serializer
    )(ct))
  }

  override def mapValues[U](f: (V) => U): RDD[(K, U)] = {

    // The filter drops values whose wrapped call failed before the successful result is unwrapped.
    asEHPRDD( _
      .mapValues(tryCatchResult(f, errorHandlerBuilder("mapValues")))
      .filter(_._2.isSuccess)
      .mapValues(_.getResult))
  }

  override def flatMapValues[U](f: (V) => TraversableOnce[U]): RDD[(K, U)] = {

    // As in mapValues, failures are filtered out; each surviving collection then yields one pair
    // per element.
    asEHPRDD(_
      .mapValues(tryCatchResult( f, errorHandlerBuilder("flatMapValues")))
      .filter(_._2.isSuccess)
      .flatMapValues(_.getResult))
  }

}

private[jalbebex] object ErrorHandlingPairRDDFunctions extends Serializable {

  implicit def toErrorHandlingPairRDDFunctions[K, V](errorHandlingRDD: ErrorHandlingRDD[(K,V)])
    (implicit kt: ClassTag[K],
     vt: ClassTag[V]): ErrorHandlingPairRDDFunctions[K,V] = {
    new ErrorHandlingPairRDDFunctions[K,V](
      errorHandlingRDD,
      errorHandlingRDD.errorHandlerBuilder
    )
  }
}
