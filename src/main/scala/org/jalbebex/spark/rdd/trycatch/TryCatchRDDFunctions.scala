/*
 * Adds try-variants of common RDD transformations and actions, each handing the user function and
 * an error handler to the TryCatchHelpers wrappers. The element-wise variants share trySuccess,
 * which wraps every element's call in a record holding input and result, keeps only the successful
 * records, then unpacks the result, the input or both. The partition, zip, reduce, fold and
 * aggregate variants wrap the function with tryCatchAndHandle and a fallback value of the output
 * type. The companion object's implicit conversion lets these methods be called directly on any
 * RDD once it is imported.
 */
package org.jalbebex.spark.rdd.trycatch

import org.apache.spark._
import org.apache.spark.rdd.RDD

import scala.reflect.ClassTag

private[jalbebex] class TryCatchRDDFunctions[T](rdd: RDD[T])(implicit tt: ClassTag[T]) extends Serializable {

  import org.jalbebex.spark.rdd.trycatch.TryCatchHelpers._

  /**
   * Records whose isSuccess is false are dropped here, so every caller sees only elements whose
   * wrapped call succeeded, each still paired with its original input.
   */
  private def trySuccess[U: ClassTag](f: (T) => U, errorHandler: errorHandlerFn[T]): RDD[TryCatchResultWithInput[T, U]] = {
    rdd.map(tryCatchResult(f, errorHandler)).filter(_.isSuccess)
  }

  def tryMap[U: ClassTag](f: (T) => U, errorHandler: errorHandlerFn[T]): RDD[U] = {
    trySuccess(f, errorHandler).map(_.getResult)
  }

  def tryFlatMap[U: ClassTag](f: (T) => TraversableOnce[U], errorHandler: errorHandlerFn[T]): RDD[U] = {
    trySuccess(f, errorHandler).flatMap(_.getResult)
  }

  def tryFilter(f: (T) => Boolean, errorHandler: errorHandlerFn[T]): RDD[T] = {
    // The Boolean result only picks survivors and the output keeps the original element, e.g.
    // inputs 1, 2, 3 with f = _ > 1 give 2, 3.
    trySuccess(f, errorHandler).filter(_.getResult).map(_.getInput)
  }

  def tryKeyBy[K](f: (T) => K, errorHandler: errorHandlerFn[T])(implicit kt: ClassTag[K]): RDD[(K, T)] = {
    // keyBy keys each record by f's result, and mapValues then swaps the record for its input,
    // giving pairs (f(x), x).
    trySuccess(f, errorHandler).keyBy(_.getResult).mapValues(_.getInput)
  }

  def tryGroupBy[K](f: (T) => K, errorHandler: errorHandlerFn[T])(implicit kt: ClassTag[K]): RDD[(K, Iterable[T])] = {
    tryGroupBy(f, Partitioner.defaultPartitioner(rdd), errorHandler)
  }

  def tryGroupBy[K](f: (T) => K, numPartitions: Int, errorHandler: errorHandlerFn[T])(implicit kt: ClassTag[K]): RDD[(K, Iterable[T])] = {
    tryGroupBy(f, new HashPartitioner(numPartitions), errorHandler)
  }

  def tryGroupBy[K](f: (T) => K, p: Partitioner, errorHandler: errorHandlerFn[T])(implicit kt: ClassTag[K], ord: Ordering[K] = null): RDD[(K, Iterable[T])] = {
    // The other two overloads end here, one with Spark's default partitioner for rdd and one with
    // a HashPartitioner of numPartitions.
    trySuccess(f, errorHandler).map(tr => (tr.getResult, tr.getInput)).groupByKey(p)
  }

  def tryMapPartitions[U: ClassTag](f: (Iterator[T]) => Iterator[U], errorHandler: errorHandlerFn[Iterator[T]], preservesPartitioning: Boolean = false): RDD[U] = {
    // The whole partition iterator is the wrapped input, so an empty iterator is the fallback for
    // the partition and the handler receives Iterator[T].
    rdd.mapPartitions(tryCatchAndHandle(f, Iterator[U]() /* default in case of failure */ , errorHandler), preservesPartitioning)
  }

  def tryMapPartitionsWithIndex[U: ClassTag](f: (Int, Iterator[T]) => Iterator[U], errorHandler: errorHandlerFn[(Int, Iterator[T])], preservesPartitioning: Boolean = false): RDD[U] = {
    // f.tupled turns the two arguments into one pair so the single-argument wrapper fits, and
    // Function.untupled restores the two-argument shape Spark expects; the zip, reduce, fold and
    // aggregate variants use the same step.
    rdd.mapPartitionsWithIndex(Function.untupled(tryCatchAndHandle(f.tupled, Iterator[U]() /* default in case of failure */ , errorHandler)), preservesPartitioning)
  }

  def tryZipPartitions[B: ClassTag, V: ClassTag](rdd2: RDD[B], preservesPartitioning: Boolean)(f: (Iterator[T], Iterator[B]) => Iterator[V], errorHandler: errorHandlerFn[(Iterator[T], Iterator[B])]): RDD[V] = {
    // Spark's zipPartitions requires rdd and rdd2 to have the same number of partitions.
    rdd.zipPartitions(rdd2, preservesPartitioning)(Function.untupled(tryCatchAndHandle(f.tupled, Iterator[V]() /* default in case of failure */ , errorHandler)))
  }

  def tryZipPartitions[B: ClassTag, C: ClassTag, V: ClassTag](rdd2: RDD[B], rdd3: RDD[C], preservesPartitioning: Boolean)(f: (Iterator[T], Iterator[B], Iterator[C]) => Iterator[V], errorHandler: errorHandlerFn[(Iterator[T], Iterator[B], Iterator[C])]): RDD[V] = {
    rdd.zipPartitions(rdd2, rdd3, preservesPartitioning)(Function.untupled(tryCatchAndHandle(f.tupled, Iterator[V]() /* default in case of failure */ , errorHandler)))
  }

  def tryZipPartitions[B: ClassTag, C: ClassTag, D: ClassTag, V: ClassTag](rdd2: RDD[B], rdd3: RDD[C], rdd4: RDD[D], preservesPartitioning: Boolean)(f: (Iterator[T], Iterator[B], Iterator[C], Iterator[D]) => Iterator[V], errorHandler: errorHandlerFn[(Iterator[T], Iterator[B], Iterator[C], Iterator[D])]): RDD[V] = {
    rdd.zipPartitions(rdd2, rdd3, rdd4, preservesPartitioning)(Function.untupled(tryCatchAndHandle(f.tupled, Iterator[V]() /* default in case of failure */ , errorHandler)))
  }

  def tryForeach(f: (T) => Unit, errorHandler: errorHandlerFn[T]) {
    // f returns Unit, so this call passes no fallback value.
    rdd.foreach(tryCatchAndHandle(f, errorHandler))
  }

  def tryForeachPartition(f: (Iterator[T]) => Unit, errorHandler: errorHandlerFn[Iterator[T]]) {
    rdd.foreachPartition(tryCatchAndHandle(f, errorHandler))
  }

  def tryReduce(zeroValue: T)(f: (T, T) => T, errorHandler: errorHandlerFn[(T, T)]): T = {
    // A failed merge yields zeroValue, which then flows on as a partial result: summing with
    // zeroValue 0, if the merge (3, 3) fails, that step gives 0 and the sum gathered so far is
    // lost.
    rdd.reduce(Function.untupled(tryCatchAndHandle(f.tupled, zeroValue, errorHandler)))
  }

  def tryTreeReduce(zeroValue: T)(f: (T, T) => T, depth: Int = 2, errorHandler: errorHandlerFn[(T, T)]): T = {
    rdd.treeReduce(Function.untupled(tryCatchAndHandle(f.tupled, zeroValue, errorHandler)), depth)
  }

  def tryFold(zeroValue: T)(op: (T, T) => T, errorHandler: errorHandlerFn[(T, T)]): T = {
    // zeroValue serves twice, as fold's start value in each partition and at the final merge, and
    // as the result of any failed op.
    rdd.fold(zeroValue)(Function.untupled(tryCatchAndHandle(op.tupled, zeroValue, errorHandler)))
  }

  def tryAggregate[U: ClassTag](zeroValue: U)(seqOp: (U, T) => U,
                                              seqErrorHandler: errorHandlerFn[(U, T)],
                                              combOp: (U, U) => U,
                                              combErrorHandler: errorHandlerFn[(U, U)]): U = {
    // A failing seqOp or combOp replaces the accumulator with zeroValue, discarding what that
    // partition or merge had gathered so far.
    val seqFn: (U, T) => U = Function.untupled(tryCatchAndHandle(seqOp.tupled, zeroValue, seqErrorHandler))
    val combFn: (U, U) => U = Function.untupled(tryCatchAndHandle(combOp.tupled, zeroValue, combErrorHandler))
    rdd.aggregate(zeroValue)(seqFn, combFn)
  }

  def tryTreeAggregate[U: ClassTag](zeroValue: U)(seqOp: (U, T) => U,
                                                   seqErrorHandler: errorHandlerFn[(U, T)],
                                                   combOp: (U, U) => U,
                                                   combErrorHandler: errorHandlerFn[(U, U)],
                                                   depth: Int = 2): U = {
    val seqFn = Function.untupled(tryCatchAndHandle(seqOp.tupled, zeroValue, seqErrorHandler))
    val combFn = Function.untupled(tryCatchAndHandle(combOp.tupled, zeroValue, combErrorHandler))
    rdd.treeAggregate(zeroValue)(seqFn, combFn, depth)
  }

}

object TryCatchRDDFunctions extends Serializable {
  /**
   * Wraps the RDD without copying its data; the ClassTag is captured so methods that build new
   * RDDs can pass it on.
   */
  implicit def rddToTryCatchRDDFunctions[T](rdd: RDD[T])(implicit tt: ClassTag[T]): TryCatchRDDFunctions[T] = new TryCatchRDDFunctions(rdd)
}
