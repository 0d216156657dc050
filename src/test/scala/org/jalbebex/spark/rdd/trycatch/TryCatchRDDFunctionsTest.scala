/*
 * Checks the element-wise, per-partition, action and reducing forms of TryCatchRDDFunctions. An
 * element whose function throws is dropped. A partition whose function throws adds nothing. A
 * merge that throws gives the zero value. Each call records its operation and message through a
 * handler named for it, checked after the actions run.
 */
package org.jalbebex.spark.rdd.trycatch

import org.apache.spark.HashPartitioner
import org.jalbebex.spark.rdd.trycatch.TestSpark._
import org.jalbebex.spark.rdd.trycatch.TryCatchRDDFunctions._
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.jdk.CollectionConverters._

class TryCatchRDDFunctionsTest {
  /**
   * A def, so each use builds a fresh RDD.
   */
  private def rdd = sc.parallelize(1 to 4, 2) // partitions (1, 2) and (3, 4)

  @Test def elementOpsDropWhatThrows(): Unit = {
    val acc = calls(); val h = builder(acc)
    assertEquals(List(10, 20, 40), rdd.tryMap(f, h("tryMap")).collect().toList)
    assertEquals(List(10, 1, 20, 2, 40, 4), rdd.tryFlatMap(x => Seq(f(x), x), h("tryFlatMap")).collect().toList)
    assertEquals(List(2, 4), rdd.tryFilter(f(_) > 10, h("tryFilter")).collect().toList)
    assertEquals(List((10, 1), (20, 2), (40, 4)), rdd.tryKeyBy(f, h("tryKeyBy")).collect().toList)
    // f(_) % 20 maps 1 to 10 and 2 and 4 to 0, while 3 throws and is left out.
    val groups = Map(0 -> List(2, 4), 10 -> List(1))
    // Default, 3-partition and HashPartitioner forms all report as "tryGroupBy", hence three such
    // calls.
    for (grouped <- Seq(rdd.tryGroupBy(f(_) % 20, h("tryGroupBy")), rdd.tryGroupBy(f(_) % 20, 3, h("tryGroupBy")),
                        rdd.tryGroupBy(f(_) % 20, new HashPartitioner(2), h("tryGroupBy"))))
      // Sorted because the order inside a group is not fixed.
      assertEquals(groups, grouped.mapValues(_.toList.sorted).collect().toMap)
    val ops = List("tryFilter", "tryFlatMap", "tryGroupBy", "tryGroupBy", "tryGroupBy", "tryKeyBy", "tryMap")
    assertEquals(ops.map((_, "3", "bad 3")), recorded(acc))
  }

  @Test def aPartitionWhoseFunctionThrowsAddsNothing(): Unit = {
    val acc = calls(); val h = builder(acc)
    // part throws for partition (3, 4), so only 1 and 2 remain.
    assertEquals(List(1, 2), rdd.tryMapPartitions(part, h("mapPartitions")).collect().toList)
    assertEquals(List(1, 2), rdd.tryMapPartitionsWithIndex((_, it) => part(it), h("withIndex")).collect().toList)
    // Only the first RDD's partition (3, 4) makes part throw, yet the whole zipped partition is
    // dropped, including b's 3 and 4.
    assertEquals(List(1, 2, 1, 2), rdd.tryZipPartitions(rdd, false)((a, b) => part(a) ++ b, h("zip2")).collect().toList)
    assertEquals(List(1, 2, 1, 2, 1, 2), rdd.tryZipPartitions(rdd, rdd, false)((a, b, c) => part(a) ++ b ++ c, h("zip3")).collect().toList)
    assertEquals(List(1, 2, 1, 2, 1, 2, 1, 2),
      rdd.tryZipPartitions(rdd, rdd, rdd, false)((a, b, c, d) => part(a) ++ b ++ c ++ d, h("zip4")).collect().toList)
    // Only operation and message are compared; the input the handler gets is left out.
    assertEquals(List("mapPartitions", "withIndex", "zip2", "zip3", "zip4").map((_, "bad List(3, 4)")),
      recorded(acc).map(c => (c._1, c._3)))
  }

  @Test def actionsRunForTheGoodInputs(): Unit = {
    val acc = calls(); val h = builder(acc)
    // Gathers what the actions' functions did, apart from the handler calls.
    val seen = sc.collectionAccumulator[Int]
    // f gives 10, 20, 40 and throws for 3; part adds 1 and 2 and throws for (3, 4).
    rdd.tryForeach(x => seen.add(f(x)), h("tryForeach"))
    rdd.tryForeachPartition(it => part(it).foreach(seen.add), h("tryForeachPartition"))
    assertEquals(List(1, 2, 10, 20, 40), seen.value.asScala.toList.sorted)
    assertEquals(List("tryForeach" -> "bad 3", "tryForeachPartition" -> "bad List(3, 4)"), recorded(acc).map(c => (c._1, c._3)))
  }

  @Test def aFailedMergeGivesZeroValue(): Unit = {
    val acc = calls(); val h = builder(acc)
    // One partition merges in order: 1 + 2 = 3, then (3, 3) fails and gives 0, then 0 + 5 = 5.
    val one = sc.parallelize(Seq(1, 2, 3, 5), 1)
    assertEquals(5, one.tryReduce(0)(add, h("tryReduce")))
    assertEquals(5, one.tryTreeReduce(0)(add, errorHandler = h("tryTreeReduce")))
    assertEquals(5, one.tryFold(0)(add, h("tryFold")))
    // Only the seqOp add fails, so the "combOp" handler is never called and does not appear below.
    assertEquals(5, one.tryAggregate(0)(add, h("tryAggregate"), _ + _, h("combOp")))
    assertEquals(5, one.tryTreeAggregate(0)(add, h("tryTreeAggregate"), _ + _, h("combOp")))
    val ops = List("tryAggregate", "tryFold", "tryReduce", "tryTreeAggregate", "tryTreeReduce")
    assertEquals(ops.map((_, "(3,3)", "bad (3,3)")), recorded(acc))
  }
}
