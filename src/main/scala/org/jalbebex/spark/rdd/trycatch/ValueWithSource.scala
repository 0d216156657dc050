package org.jalbebex.spark.rdd.trycatch

/**
 * A simple container for a value and its data source
 */
case class ValueWithSource[V, S](val value: V, val source: S)

/** Common functions that can be reused to lift functions of one type (say A => B) to functions over [[ValueWithSource]]
  * (say VWS[A]  => VWS[B])
  *
  */
private[jalbebex] object ValueWithSource {
  import scala.reflect.ClassTag
  /** Lift a function of ''T => U'' to one over [[ValueWithSource]] that replaces the value but maintains the source
    *
    * @param f the function to be lifted
    * @return the ''VWS[T] => VWS[U]'' version of the function
    */
  def vwsMapFn[T: ClassTag, U : ClassTag, S: ClassTag](f: T => U)(vws: ValueWithSource[T, S]): ValueWithSource[U, S] =
    // The source passes through unchanged; only the value is replaced.
    ValueWithSource(f(vws.value), vws.source)

  /** Lift a function of ''T => TraversableOnce[U]'' to one over [[ValueWithSource]] that replaces the value but maintains the source
    * This function is typically used to lift a ''flatMap'' operation to apply to the value of a [[ValueWithSource]]
    *
    * @param f the function to be lifted
    * @return the ''VWS[T] => TraversableOnce[VWS[U]]'' version of the function
    */
  def vwsFlatMapFn[T: ClassTag, U : ClassTag, S: ClassTag](f: T => TraversableOnce[U])(vws: ValueWithSource[T, S]): TraversableOnce[ValueWithSource[U, S]] =
    // Every element produced from one input carries that input's source. An empty result yields
    // nothing, so that source does not appear downstream.
    f(vws.value).map(ValueWithSource(_, vws.source))

  /**
   * Compares values only, so items with equal values but different sources compare as equal.
   */
  def vwsOrdering[T, S](ord: Ordering[T])(implicit tt: ClassTag[T], st: ClassTag[S]): Ordering[ValueWithSource[T, S]] = ord.on((vws: ValueWithSource[T, S]) => vws.value)
}
