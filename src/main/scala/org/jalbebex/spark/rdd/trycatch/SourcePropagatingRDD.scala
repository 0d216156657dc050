package org.jalbebex.spark.rdd.trycatch

import scala.reflect.ClassTag

import org.apache.spark.rdd.{PartitionCoalescer, RDD}
import org.apache.spark.{Partition, TaskContext}
import org.jalbebex.spark.rdd.trycatch.TryCatchHelpers.errorHandlerBuilder
import org.jalbebex.spark.rdd.trycatch.TryCatchRDDFunctions._

private[jalbebex] class SourcePropagatingRDD[T, S](var inner: RDD[ValueWithSource[T, S]],
																																		val errorHandlerBuilder: errorHandlerBuilder[ValueWithSource[_, S]])
                                                    (implicit tt: ClassTag[T], st: ClassTag[S])
	extends RDD[T](inner) {

	/**
	 * Partitions mirror the wrapped parent one-to-one, so compute can read each split straight
	 * through.
	 */
	override protected def getPartitions: Array[Partition] = firstParent[ValueWithSource[T, S]].partitions

	override def compute(split: Partition, context: TaskContext): Iterator[T] =
		firstParent[ValueWithSource[T, S]].iterator(split, context).map(_.value)

	override protected def clearDependencies(): Unit = {
		super.clearDependencies()
		// Keeps inner when Spark clears dependencies, e.g. after checkpointing: the checkpoint holds
		// bare values only, and source, keyBySource and the transformations need the wrapped ones.
	}

	// Since the inner type is ValueWithSource[T, S], we can safely expose the
	// source RDD

	def source: RDD[S] = inner.map(_.source)

	def keyBySource: RDD[(S, T)] = inner.map(vws => (vws.source, vws.value))

	private def retuplify[U: ClassTag](t: (ValueWithSource[T, S], U)) =
		ValueWithSource((t._1.value, t._2), t._1.source)

	private def asSPEHRDD[U: ClassTag](tx: RDD[ValueWithSource[T, S]] => RDD[ValueWithSource[U, S]]): SourcePropagatingRDD[U, S] =
		new SourcePropagatingRDD[U, S](tx(inner), errorHandlerBuilder)

	override def map[U: ClassTag](f: (T) => U): RDD[U] =
		// Runs on the wrapped elements so each result keeps its source; failures go to the handler
		// built for "map".
		asSPEHRDD(_.tryMap[ValueWithSource[U, S]](ValueWithSource.vwsMapFn(f), errorHandlerBuilder("map")))

	override def flatMap[U: ClassTag](f: (T) => TraversableOnce[U]): RDD[U] =
		asSPEHRDD(_.tryFlatMap[ValueWithSource[U, S]](ValueWithSource.vwsFlatMapFn(f), errorHandlerBuilder("flatMap")))

	override def filter(f: (T) => Boolean): RDD[T] =
		asSPEHRDD(_.tryFilter(vws => f.apply(vws.value), errorHandlerBuilder("filter")))

	override def coalesce(numPartitions: Int, shuffle: Boolean, partitionCoalescer: Option[PartitionCoalescer])(implicit ord: Ordering[T]): RDD[T] =
		// The ordering is lifted over the wrappers because coalescing works on ValueWithSource
		// elements, not bare T. Spark's default null ordering stays null.
		asSPEHRDD(_.coalesce(numPartitions, shuffle, partitionCoalescer)(if (ord == null) null else ValueWithSource.vwsOrdering(ord)))

	override def sample(withReplacement: Boolean, fraction: Double, seed: Long): RDD[T] =
		asSPEHRDD(_.sample(withReplacement, fraction, seed))

	override def randomSplit(weights: Array[Double], seed: Long): Array[RDD[T]] =
		inner.randomSplit(weights, seed) map (x => new SourcePropagatingRDD[T, S](x, errorHandlerBuilder))

	override def cartesian[U: ClassTag](other: RDD[U]): RDD[(T, U)] =
		// Keeps the left element's source, e.g. (ValueWithSource(a, s), 3) becomes
		// ValueWithSource((a, 3), s).
		asSPEHRDD(_.cartesian(other).map(retuplify))

	override def zipWithIndex(): RDD[(T, Long)] =
		asSPEHRDD(_.zipWithIndex().map(retuplify))
}

object SourcePropagatingRDD extends Serializable {
	// Internal helpers

	private[jalbebex] def asVWS[S](source: RDD[S]): RDD[ValueWithSource[S, S]] =
		// Every element starts out as its own source.
		source.map(s => ValueWithSource(s, s))

	def fromSource[S: ClassTag](source: RDD[S], errorHandlerBuilder: errorHandlerBuilder[ValueWithSource[_, S]]): RDD[S] =
		new SourcePropagatingRDD[S, S](asVWS(source), errorHandlerBuilder)

	/**
		* Variant taking an uncurried error handler, which also receives the name of the failing operation
		*
		* @param source Source RDD
		* @param errorHandler Error handler function
		* @tparam S Source type
		* @return Source-propagating RDD over the source
		*/
	def fromSource[S: ClassTag](source: RDD[S], errorHandler: (String, ValueWithSource[_, S], Throwable) => Unit): RDD[S] =
		// Curries the handler so the operation name is fixed before each element fails.
		fromSource(source, (op: String) => (vws: ValueWithSource[_, S], t: Throwable) => errorHandler(op, vws, t))
}
