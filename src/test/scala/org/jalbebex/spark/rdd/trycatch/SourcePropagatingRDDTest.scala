/*
 * Checks that SourcePropagatingRDD hands each failing value to the handler together with the input
 * it came from, as a ValueWithSource. It does so through later maps, filter, flatMap, coalesce,
 * sample, randomSplit, cartesian and zipWithIndex. It also checks that the sources stay reachable
 * after checkpointing. The handler comes either from a builder of per-operation functions or as
 * one three-argument function.
 */
package org.jalbebex.spark.rdd.trycatch

import org.jalbebex.spark.rdd.trycatch.TestSpark._
import org.junit.Assert.assertEquals
import org.junit.Test

class SourcePropagatingRDDTest {
  // Values 10 to 40, each with its input 1 to 4 as source after two maps; 30 fails under y => f(y / 10).
  private def tens(acc: Calls) = SourcePropagatingRDD.fromSource(sc.parallelize(1 to 4, 2), builder(acc)).map(_ * 5).map(_ * 2)
  /**
   * The string form a handler call gets for value 30 with source 3.
   */
  private val vws30 = "ValueWithSource(30,3)"

  @Test def failuresReachTheHandlerWithTheOriginalInput(): Unit = {
    val acc = calls(); val t = tens(acc)
    assertEquals(List(10, 20, 40), t.map(y => f(y / 10)).collect().toList)
    assertEquals(List(10, 20, 40), t.flatMap(y => Seq(f(y / 10))).collect().toList)
    assertEquals(List(20, 40), t.filter(y => f(y / 10) > 10).collect().toList)
    // coalesce into one partition must keep each value paired with its source.
    assertEquals(List(10, 20, 40), t.coalesce(1).map(y => f(y / 10)).collect().toList)
    assertEquals(List(10, 20, 40), t.sample(false, 1.0, 1).map(y => f(y / 10)).collect().toList)
    // Weights 1 and 1 put each element into exactly one split, so the sorted union is 10, 20, 40
    // and 30 fails only once.
    assertEquals(List(10, 20, 40), t.randomSplit(Array(1.0, 1.0), 1).flatMap(_.map(y => f(y / 10)).collect()).toList.sorted)
    // Sets have no Ordering, so coalesce gets Spark's default null one.
    assertEquals(List(Set(1), Set(2)), SourcePropagatingRDD.fromSource(sc.parallelize(Seq(Set(1), Set(2)), 2), builder(acc)).coalesce(1).collect().toList)
    // The three-argument form gets the operation name, the ValueWithSource and the exception; "/3"
    // marks its calls apart from the builder's.
    val threeArgs = SourcePropagatingRDD.fromSource(sc.parallelize(1 to 4, 2), (op, vws, e) => acc.add((op + "/3", vws.toString, e.getMessage)))
    assertEquals(List(10, 20, 40), threeArgs.map(_ * 10).map(y => f(y / 10)).collect().toList)
    // Sorted by name because recorded sorts; four of the maps come from this test's lines and
    // "map/3" from the three-argument handler.
    val ops = List("filter", "flatMap", "map", "map", "map", "map", "map/3")
    assertEquals(ops.map((_, vws30, "bad 3")), recorded(acc))
  }

  @Test def sourcesFollowTheLeftElementAndPairWithTheirValues(): Unit = {
    val acc = calls(); val t = tens(acc)
    // Each value pairs with the single "x", and the source 3 follows the left element, so the
    // failure reads ValueWithSource((30,x),3).
    assertEquals(List(10, 20, 40), t.cartesian(sc.parallelize(Seq("x"), 1)).map(p => f(p._1 / 10)).collect().toList)
    // 30 is the third element, so its index is 2 and the failing pair is (30,2).
    assertEquals(List(10, 20, 40), t.zipWithIndex().map(p => f(p._1 / 10)).collect().toList)
    val sp = t.asInstanceOf[SourcePropagatingRDD[Int, Int]]
    // source yields the original inputs, not the values derived from them.
    assertEquals(List(1, 2, 3, 4), sp.source.collect().toList)
    assertEquals(List(1 -> 10, 2 -> 20, 3 -> 30, 4 -> 40), sp.keyBySource.collect().toList)
    // Checkpointing clears the dependencies, yet sources stay reachable.
    sc.setCheckpointDir(_root_.java.nio.file.Files.createTempDirectory("checkpoints").toString)
    // count runs a job, and that run writes the checkpoint.
    sp.checkpoint(); sp.count()
    assertEquals(List(1 -> 10, 2 -> 20, 3 -> 30, 4 -> 40), sp.keyBySource.collect().toList)
    // Sorted as strings, "(30,2)" comes before "(30,x)".
    assertEquals(List(("map", "ValueWithSource((30,2),3)", "bad 3"), ("map", "ValueWithSource((30,x),3)", "bad 3")), recorded(acc))
  }
}
