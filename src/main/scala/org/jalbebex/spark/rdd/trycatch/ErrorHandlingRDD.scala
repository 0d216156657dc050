package org.jalbebex.spark.rdd.trycatch

import scala.reflect.ClassTag

import org.apache.spark.rdd.RDD
import org.apache.spark.{Partition, TaskContext}
import org.jalbebex.spark.rdd.trycatch.TryCatchHelpers.errorHandlerBuilder
import org.jalbebex.spark.rdd.trycatch.TryCatchRDDFunctions._

/**
 * Wraps an RDD so that map, flatMap and filter drop the elements whose function throws and hand
 * them to the handler built for that operation's name. Each result is again an ErrorHandlingRDD
 * with the same builder.
 */
class ErrorHandlingRDD[T](prev: RDD[T], val errorHandlerBuilder: errorHandlerBuilder[Any])(implicit tt: ClassTag[T])
  extends RDD[T](prev) {

  override protected def getPartitions: Array[Partition] = firstParent[T].partitions

  override def compute(split: Partition, context: TaskContext): Iterator[T] =
    firstParent[T].iterator(split, context)

  // The try* functions run on the wrapped parent: on this they would call the overrides below.
  private def asEHRDD[U: ClassTag](tx: RDD[T] => RDD[U]): ErrorHandlingRDD[U] =
    new ErrorHandlingRDD[U](tx(firstParent[T]), errorHandlerBuilder)

  override def map[U: ClassTag](f: (T) => U): RDD[U] =
    asEHRDD(_.tryMap(f, errorHandlerBuilder("map")))

  override def flatMap[U: ClassTag](f: (T) => TraversableOnce[U]): RDD[U] =
    asEHRDD(_.tryFlatMap(f, errorHandlerBuilder("flatMap")))

  override def filter(f: (T) => Boolean): RDD[T] =
    asEHRDD(_.tryFilter(f, errorHandlerBuilder("filter")))
}
