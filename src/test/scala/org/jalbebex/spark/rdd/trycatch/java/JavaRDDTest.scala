/*
 * Checks the Java-facing wrappers over a JavaRDD of 1 to 4 in two partitions. JavaErrorHandlingRDD
 * reports map, flatMap and filter failures under their names. JavaSourcePropagatingRDD hands the
 * failing value on with its source. Both use the same three-argument handler.
 */
package org.jalbebex.spark.rdd.trycatch.java

import org.apache.spark.api.java.JavaRDD
import org.jalbebex.spark.rdd.trycatch.TestSpark._
import org.jalbebex.spark.rdd.trycatch.ValueWithSource
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.jdk.CollectionConverters._

class JavaRDDTest {
  private def javaRdd = JavaRDD.fromRDD(sc.parallelize(1 to 4, 2))

  @Test def javaErrorHandlingRDDHandlesMapFlatMapAndFilter(): Unit = {
    val acc = calls()
    // The handler takes operation, input and throwable as one Java-style function.
    val jrdd = JavaErrorHandlingRDD.fromRDD(javaRdd, javaHandler[Any](acc))
    assertEquals(List(10, 20, 40), jrdd.map(x => f(x)).collect().asScala.toList)
    // Java flatMap expects an Iterator, so the Scala list is turned into one.
    assertEquals(List(10, 20, 40), jrdd.flatMap(x => List(f(x)).asJava.iterator).collect().asScala.toList)
    assertEquals(List(2, 4), jrdd.filter(x => f(x) > 10).collect().asScala.toList)
    assertEquals(List("filter", "flatMap", "map").map((_, "3", "bad 3")), recorded(acc))
  }

  @Test def javaSourcePropagatingRDDHandsOnTheSource(): Unit = {
    val acc = calls()
    val sp = JavaSourcePropagatingRDD.fromSource(javaRdd, javaHandler[ValueWithSource[_, Int]](acc))
    // Values 10 to 40 after the first map, and y / 10 brings back 1 to 4, so only 30 fails, with
    // source 3.
    assertEquals(List(10, 20, 40), sp.map(_ * 10).map(y => f(y / 10)).collect().toList)
    assertEquals(List(("map", "ValueWithSource(30,3)", "bad 3")), recorded(acc))
  }
}
