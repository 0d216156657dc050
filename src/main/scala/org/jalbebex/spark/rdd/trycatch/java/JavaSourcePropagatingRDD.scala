/*
 * Adapts SourcePropagatingRDD for Java: the Java error callback is converted to the Scala handler,
 * and the result extends JavaRDD.
 */
package org.jalbebex.spark.rdd.trycatch.java

import org.apache.spark.api.java.JavaRDD
import org.apache.spark.rdd.RDD
import org.jalbebex.spark.rdd.trycatch.{ValueWithSource, SourcePropagatingRDD}
import JavaRDD.toRDD

import scala.reflect.ClassTag

private[jalbebex] class JavaSourcePropagatingRDD[T, S](rdd: RDD[ValueWithSource[T, S]], errorHandler: JavaErrorHandler[ValueWithSource[_, S]])(implicit tt: ClassTag[T], st: ClassTag[S])
  extends JavaRDD[T](new SourcePropagatingRDD[T, S](rdd, JavaErrorHandlingRDD.toScalaErrorHandlerFn(errorHandler)))

object JavaSourcePropagatingRDD extends Serializable {
  import JavaErrorHandlingRDD.fakeClassTag
  def fromSource[S: ClassTag](source: JavaRDD[S], errorHandler: JavaErrorHandler[ValueWithSource[_, S]]): RDD[S] =
    // The JavaRDD built here becomes the RDD[S] return value through the imported toRDD
    // conversion; value and source types are both S, given fake AnyRef tags.
    new JavaSourcePropagatingRDD[S, S](SourcePropagatingRDD.asVWS(source), errorHandler)(fakeClassTag[S], fakeClassTag[S])
}
