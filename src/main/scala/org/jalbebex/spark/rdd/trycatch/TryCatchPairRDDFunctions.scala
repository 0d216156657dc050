package org.jalbebex.spark.rdd.trycatch

import org.apache.spark.rdd.RDD
import org.apache.spark.Partitioner
import org.apache.spark.serializer.Serializer

import scala.reflect.ClassTag

import org.jalbebex.spark.rdd.trycatch.TryCatchHelpers.{ tryCatchAndHandle, tryCatchResult }
import org.jalbebex.spark.rdd.trycatch.TryCatchHelpers.errorHandlerFn

/**
 * Extra functions available on RDDs of (key, value) pairs through an implicit.
 */
private[jalbebex] class TryCatchPairRDDFunctions[K, V](rdd: RDD[(K, V)])(implicit kt: ClassTag[K], vt: ClassTag[V], ord: Ordering[K] = null) extends Serializable {
  /**
   * @see {@link org.apache.spark.rdd.PairRDDFunctions# combineByKeyWithClassTag} This variant is exception-safe and converts all
   * successfully-computed input values to their combined values (one value per key), with error values passed to the
   * errorHandler.
   *
   * * The createCombiner, mergeValue, and mergeCombiners functions may throw exceptions that will be caught and
   * passed to the errorHandler.
   *
   * When a function fails, zeroValue is used as its result.
   */
  def tryCombineByKeyWithClassTag[C](
    zeroValue: C)(createCombiner: V => C,
      mergeValue: (C, V) => C,
      mergeCombiners: (C, C) => C,
      partitioner: Partitioner,
      mapSideCombine: Boolean = true,
      serializer: Serializer = null,
      errorHandler: errorHandlerFn[Any])(implicit ct: ClassTag[C]): RDD[(K, C)] =
    // A failed call is replaced by zeroValue, and combining then goes on from it, so anything
    // accumulated for that key before the failure is lost. For example, with addition and a zero
    // of 0, partial sum 10 plus a failing value gives 0, and a later 5 gives 5, not 15. The
    // handler is typed Any because one handler gets failures from three functions whose inputs
    // differ: V, (C, V) and (C, C). zeroValue and errorHandler are captured in the functions sent
    // to executors, so both must be serializable.
    rdd.combineByKeyWithClassTag(
      tryCatchAndHandle[V, C](createCombiner, zeroValue, errorHandler),
      tryCatchAndHandle[C, V](mergeValue, zeroValue, errorHandler),
      tryCatchAndHandle[C](mergeCombiners, zeroValue, errorHandler),
      partitioner,
      mapSideCombine,
      serializer)

  /**
   * @see {@link org.apache.spark.rdd.PairRDDFunctions# combineByKey} This variant is exception-safe and converts all
   * successfully-computed input values to their combined values (one value per key), with error values passed to the
   * errorHandler.
   *
   * * The createCombiner, mergeValue, and mergeCombiners functions may throw exceptions that will be caught and
   * passed to the errorHandler.
   *
   * When a function fails, zeroValue is used as its result.
   */
  def tryCombineByKey[C](
    zeroValue: C)(createCombiner: V => C,
      mergeValue: (C, V) => C,
      mergeCombiners: (C, C) => C,
      partitioner: Partitioner,
      mapSideCombine: Boolean = true,
      serializer: Serializer = null,
      errorHandler: errorHandlerFn[Any])(implicit ct: ClassTag[C]): RDD[(K, C)] =
    // Behaves like the combineByKeyWithClassTag variant above. A failed createCombiner, mergeValue
    // or mergeCombiners yields zeroValue, and later merges continue from that value.
    rdd.combineByKey(
      tryCatchAndHandle[V, C](createCombiner, zeroValue, errorHandler),
      tryCatchAndHandle[C, V](mergeValue, zeroValue, errorHandler),
      tryCatchAndHandle[C](mergeCombiners, zeroValue, errorHandler),
      partitioner,
      mapSideCombine,
      serializer)

  /**
   * @see {@link org.apache.spark.rdd.PairRDDFunctions# combineByKeyWithClassTag} This variant is exception-safe and converts all
   * successfully-computed input values to their combined values (one value per key), with error values passed to the
   * errorHandler.
   *
   * * The createCombiner, mergeValue, and mergeCombiners functions may throw exceptions that will be caught and
   * passed to the errorHandler.
   *
   * When a function fails, zeroValue is used as its result.
   */
  def tryCombineByKeyWithClassTag[C](zeroValue: C)(createCombiner: V => C, mergeValue: (C, V) => C, mergeCombiners: (C, C) => C, numPartitions: Int, errorHandler: errorHandlerFn[Any])(implicit ct: ClassTag[C]): RDD[(K, C)] =
    // With only a partition count, Spark hash-partitions the keys into numPartitions partitions.
    rdd.combineByKeyWithClassTag(
      tryCatchAndHandle[V, C](createCombiner, zeroValue, errorHandler),
      tryCatchAndHandle[C, V](mergeValue, zeroValue, errorHandler),
      tryCatchAndHandle[C](mergeCombiners, zeroValue, errorHandler),
      numPartitions)

  /**
   * @see {@link org.apache.spark.rdd.PairRDDFunctions# combineByKey} This variant is exception-safe and converts all
   * successfully-computed input values to their combined values (one value per key), with error values passed to the
   * errorHandler.
   *
   * * The createCombiner, mergeValue, and mergeCombiners functions may throw exceptions that will be caught and
   * passed to the errorHandler.
   *
   * When a function fails, zeroValue is used as its result.
   */
  def tryCombineByKey[C](zeroValue: C)(createCombiner: V => C, mergeValue: (C, V) => C, mergeCombiners: (C, C) => C, numPartitions: Int, errorHandler: errorHandlerFn[Any])(implicit ct: ClassTag[C]): RDD[(K, C)] =
    // This is the same hash-partitioned form as the variant above, with the same zeroValue
    // fallback.
    rdd.combineByKey(
      tryCatchAndHandle[V, C](createCombiner, zeroValue, errorHandler),
      tryCatchAndHandle[C, V](mergeValue, zeroValue, errorHandler),
      tryCatchAndHandle[C](mergeCombiners, zeroValue, errorHandler),
      numPartitions)

  /**
   * @see {@link org.apache.spark.rdd.PairRDDFunctions# combineByKeyWithClassTag} This variant is exception-safe and converts all
   * successfully-computed input values to their combined values (one value per key), with error values passed to the
   * errorHandler.
   *
   * * The createCombiner, mergeValue, and mergeCombiners functions may throw exceptions that will be caught and
   * passed to the errorHandler.
   *
   * When a function fails, zeroValue is used as its result.
   */
  def tryCombineByKeyWithClassTag[C](zeroValue: C)(createCombiner: V => C, mergeValue: (C, V) => C, mergeCombiners: (C, C) => C, errorHandler: errorHandlerFn[Any])(implicit ct: ClassTag[C]): RDD[(K, C)] =
    // With no partitioner or count given, Spark picks its default partitioner for the result.
    rdd.combineByKeyWithClassTag(
      tryCatchAndHandle[V, C](createCombiner, zeroValue, errorHandler),
      tryCatchAndHandle[C, V](mergeValue, zeroValue, errorHandler),
      tryCatchAndHandle[C](mergeCombiners, zeroValue, errorHandler))

  /**
   * @see {@link org.apache.spark.rdd.PairRDDFunctions# combineByKey} This variant is exception-safe and converts all
   * successfully-computed input values to their combined values (one value per key), with error values passed to the
   * errorHandler.
   *
   * * The createCombiner, mergeValue, and mergeCombiners functions may throw exceptions that will be caught and
   * passed to the errorHandler.
   *
   * When a function fails, zeroValue is used as its result.
   */
  def tryCombineByKey[C](zeroValue: C)(createCombiner: V => C, mergeValue: (C, V) => C, mergeCombiners: (C, C) => C, errorHandler: errorHandlerFn[Any])(implicit ct: ClassTag[C]): RDD[(K, C)] =
    // This is the default-partitioner form, with the same zeroValue fallback on failure.
    rdd.combineByKey(
      tryCatchAndHandle[V, C](createCombiner, zeroValue, errorHandler),
      tryCatchAndHandle[C, V](mergeValue, zeroValue, errorHandler),
      tryCatchAndHandle[C](mergeCombiners, zeroValue, errorHandler))

  /**
   * @see {@link org.apache.spark.rdd.PairRDDFunctions# aggregateByKey} This variant is exception-safe and converts all
   * successfully-computed input values to their combined values (one value per key), with error values passed to the
   * errorHandler.
   *
   * The seqOp and combOp functions may throw exceptions that will be caught and passed to the errorHandler.
   *
   * When a function fails, zeroValue is used as its result.
   */
  def tryAggregateByKey[U: ClassTag](zeroValue: U, partitioner: Partitioner)(seqOp: (U, V) => U, combOp: (U, U) => U, errorHandler: errorHandlerFn[Any]): RDD[(K, U)] =
    // zeroValue plays two roles here: it is the starting accumulator for each key in each
    // partition, and it is the result of any failed seqOp or combOp. A failed combOp therefore
    // discards both partial results for that key.
    rdd.aggregateByKey[U](zeroValue, partitioner)(
      tryCatchAndHandle[U, V](seqOp, zeroValue, errorHandler),
      tryCatchAndHandle[U](combOp, zeroValue, errorHandler))

  /**
   * @see {@link org.apache.spark.rdd.PairRDDFunctions# aggregateByKey} This variant is exception-safe and converts all
   * successfully-computed input values to their combined values (one value per key), with error values passed to the
   * errorHandler.
   *
   * The seqOp and combOp functions may throw exceptions that will be caught and passed to the errorHandler.
   *
   * When a function fails, zeroValue is used as its result.
   */
  def tryAggregateByKey[U: ClassTag](zeroValue: U, numPartitions: Int)(seqOp: (U, V) => U, combOp: (U, U) => U, errorHandler: errorHandlerFn[Any]): RDD[(K, U)] =
    // zeroValue is again both the per-key starting value and the failure fallback. Keys are
    // hash-partitioned into numPartitions partitions.
    rdd.aggregateByKey[U](zeroValue, numPartitions)(
      tryCatchAndHandle[U, V](seqOp, zeroValue, errorHandler),
      tryCatchAndHandle[U](combOp, zeroValue, errorHandler))

  /**
   * @see {@link org.apache.spark.rdd.PairRDDFunctions# aggregateByKey} This variant is exception-safe and converts all
   * successfully-computed input values to their combined values (one value per key), with error values passed to the
   * errorHandler.
   *
   * The seqOp and combOp functions may throw exceptions that will be caught and passed to the errorHandler.
   *
   * When a function fails, zeroValue is used as its result.
   */
  def tryAggregateByKey[U: ClassTag](zeroValue: U)(seqOp: (U, V) => U, combOp: (U, U) => U, errorHandler: errorHandlerFn[Any]): RDD[(K, U)] =
    // zeroValue is again both the per-key start and the failure fallback, and Spark's default
    // partitioner decides the layout.
    rdd.aggregateByKey[U](zeroValue)(
      tryCatchAndHandle[U, V](seqOp, zeroValue, errorHandler),
      tryCatchAndHandle[U](combOp, zeroValue, errorHandler))

  /**
   * @see {@link org.apache.spark.rdd.PairRDDFunctions# foldByKey} This variant is exception-safe and converts all
   * successfully-computed input values to their combined values (one value per key), with error values passed to the
   * errorHandler.
   *
   * The func function may throw exceptions that will be caught and passed to the errorHandler.
   *
   * When func fails, zeroValue is used as its result.
   */
  def tryFoldByKey(zeroValue: V, partitioner: Partitioner)(func: (V, V) => V, errorHandler: errorHandlerFn[(V, V)]): RDD[(K, V)] =
    // zeroValue is both the fold's starting value and the failure fallback. It must be neutral for
    // func, such as 0 for addition, because Spark may fold it in once per partition that holds the
    // key.
    rdd.foldByKey(zeroValue, partitioner)(tryCatchAndHandle[V](func, zeroValue, errorHandler))

  /**
   * @see {@link org.apache.spark.rdd.PairRDDFunctions# foldByKey} This variant is exception-safe and converts all
   * successfully-computed input values to their combined values (one value per key), with error values passed to the
   * errorHandler.
   *
   * The func function may throw exceptions that will be caught and passed to the errorHandler.
   *
   * When func fails, zeroValue is used as its result.
   */
  def tryFoldByKey(zeroValue: V, numPartitions: Int)(func: (V, V) => V, errorHandler: errorHandlerFn[(V, V)]): RDD[(K, V)] =
    // zeroValue must be neutral for func. It is added once per partition that holds the key and is
    // also the value used on failure.
    rdd.foldByKey(zeroValue, numPartitions)(tryCatchAndHandle[V](func, zeroValue, errorHandler))

  /**
   * @see {@link org.apache.spark.rdd.PairRDDFunctions# foldByKey} This variant is exception-safe and converts all
   * successfully-computed input values to their combined values (one value per key), with error values passed to the
   * errorHandler.
   *
   * The func function may throw exceptions that will be caught and passed to the errorHandler.
   *
   * When func fails, zeroValue is used as its result.
   */
  def tryFoldByKey(zeroValue: V)(func: (V, V) => V, errorHandler: errorHandlerFn[(V, V)]): RDD[(K, V)] =
    // zeroValue must be neutral for func, as in the other fold variants, and the default
    // partitioner is used.
    rdd.foldByKey(zeroValue)(tryCatchAndHandle[V](func, zeroValue, errorHandler))

  /**
   * @see {@link org.apache.spark.rdd.PairRDDFunctions# reduceByKey} This variant is exception-safe and converts all
   * successfully-computed input values to their combined values (one value per key), with error values passed to the
   * errorHandler.
   *
   * The func function may throw exceptions that will be caught and passed to the errorHandler.
   *
   * When func fails, zeroValue is used as its result.
   */
  def tryReduceByKey(zeroValue: V)(partitioner: Partitioner, func: (V, V) => V, errorHandler: errorHandlerFn[(V, V)]): RDD[(K, V)] =
    // reduceByKey has no zero of its own, so zeroValue here serves only as the failure fallback. A
    // key with a single value never calls func, so the handler is never reached for it.
    rdd.reduceByKey(partitioner, tryCatchAndHandle[V](func, zeroValue, errorHandler))

  /**
   * @see {@link org.apache.spark.rdd.PairRDDFunctions# reduceByKey} This variant is exception-safe and converts all
   * successfully-computed input values to their combined values (one value per key), with error values passed to the
   * errorHandler.
   *
   * The func function may throw exceptions that will be caught and passed to the errorHandler.
   *
   * When func fails, zeroValue is used as its result.
   */
  def tryReduceByKey(zeroValue: V)(func: (V, V) => V, errorHandler: errorHandlerFn[(V, V)], numPartitions: Int): RDD[(K, V)] =
    // zeroValue is only the failure fallback here. Keys are hash-partitioned into numPartitions
    // partitions.
    rdd.reduceByKey(tryCatchAndHandle[V](func, zeroValue, errorHandler), numPartitions)

  /**
   * @see {@link org.apache.spark.rdd.PairRDDFunctions# reduceByKey} This variant is exception-safe and converts all
   * successfully-computed input values to their combined values (one value per key), with error values passed to the
   * errorHandler.
   *
   * The func function may throw exceptions that will be caught and passed to the errorHandler.
   *
   * When func fails, zeroValue is used as its result.
   */
  def tryReduceByKey(zeroValue: V)(func: (V, V) => V, errorHandler: errorHandlerFn[(V, V)]): RDD[(K, V)] =
    // zeroValue is only the failure fallback here, and the default partitioner is used.
    rdd.reduceByKey(tryCatchAndHandle[V](func, zeroValue, errorHandler))

  /**
   * @see {@link org.apache.spark.rdd.PairRDDFunctions# reduceByKeyLocally} This variant is exception-safe and converts all
   * successfully-computed input values to their combined values (one value per key), with error values passed to the
   * errorHandler.
   *
   * The func function may throw exceptions that will be caught and passed to the errorHandler.
   *
   * When func fails, zeroValue is used as its result.
   */
  def tryReduceByKeyLocally(zeroValue: V)(func: (V, V) => V, errorHandler: errorHandlerFn[(V, V)]): scala.collection.Map[K, V] =
    // The reduced map is brought back to the driver, so every key and its value must fit in driver
    // memory. Spark rejects array keys for this operation.
    rdd.reduceByKeyLocally(tryCatchAndHandle[V](func, zeroValue, errorHandler))

  /**
   * This function provides a convenience mechanism for calling {@link RDD.mapValues mapValues} where the function
   * passed to {@link RDD.mapValues} might throw an exception. tryMapValues will return an RDD containing only the
   * success values.
   *
   * @param f Passed to {@link RDD.mapValues mapValues}.
   * @param errorHandler Receives the failed input value and the exception, providing a mechanism to catch and
   *                     log/map exceptions or otherwise react to a failure of the provided function.
   * @tparam U The return type of the mapping function.
   * @return An RDD with values only from successful executions of the mapping function.
   * @see { @link RDD.mapValues}
   */
  def tryMapValues[U](f: V => U, errorHandler: errorHandlerFn[V])(implicit ut: ClassTag[U]): RDD[(K, U)] =
    // The wrapped call runs once per input value, and the filter drops every failure, so keys
    // whose mapping threw vanish from the result instead of carrying a placeholder. The
    // errorHandler runs inside executor tasks, so a retried or recomputed partition can call it
    // again for the same input. Both mapValues steps keep the parent's partitioner, so no shuffle
    // is added.
    rdd.mapValues[TryCatchResultWithInput[V, U]](tryCatchResult(f, errorHandler))
      .filter(_._2.isSuccess)
      .mapValues[U](_.getResult)

  /**
   * This function provides a convenience mechanism for calling {@link RDD.flatMapValues flatMapValues} where the
   * function passed to {@link RDD.flatMapValues} might throw an exception.
   * tryFlatMapValues will return an RDD containing only the
   * success values.
   *
   * @param f Passed to {@link RDD.flatMapValues flatMapValues}.
   * @param errorHandler Receives the failed input value and the exception, providing a mechanism to catch and
   *                     log/map exceptions or otherwise react to a failure of the provided function.
   * @tparam U The return type of the mapping function.
   * @return An RDD with values only from successful executions of the mapping function.
   * @see { @link RDD.flatMapValues}
   */
  def tryFlatMapValues[U](f: V => TraversableOnce[U], errorHandler: errorHandlerFn[V])(implicit ut: ClassTag[U]): RDD[(K, U)] =
    // Only the call to f is guarded. A successful call that returns an empty collection adds no
    // pairs for that key, and each element of a non-empty result becomes its own pair under the
    // original key.
    rdd.mapValues[TryCatchResultWithInput[V, TraversableOnce[U]]](tryCatchResult(f, errorHandler))
      .filter(_._2.isSuccess)
      .flatMapValues[U](_.getResult)
}

/**
 * The conversion needs ClassTags for both K and V in scope. It does not pass an Ordering, so ord
 * keeps its null default.
 */
private[jalbebex] object TryCatchPairRDDFunctions extends Serializable {
  /**
   * Helper to convert an {@code RDD[(K, V)]} to a { @code TryCatchPairRDDFunctions[K, V]}
   */
  implicit def pairRDDToTryCatchPairRDDFunctions[K, V](pairRDD: RDD[(K, V)])(implicit kt: ClassTag[K], vt: ClassTag[V]): TryCatchPairRDDFunctions[K, V] = new TryCatchPairRDDFunctions(pairRDD)
}
