/*
 * Checks the pair combines of TryCatchPairRDDFunctions in each form: with a partitioner, with a
 * partition count, and without either. A merge that throws stands in the given zero value for its
 * result and reports the operand pair. The value maps drop the pairs whose function throws. Each
 * call gets a handler named after itself, so the sorted calls show that every form reported
 * exactly once.
 */
package org.jalbebex.spark.rdd.trycatch

import org.apache.spark.HashPartitioner
import org.jalbebex.spark.rdd.trycatch.TestSpark._
import org.jalbebex.spark.rdd.trycatch.TryCatchPairRDDFunctions._
import org.junit.Assert.assertEquals
import org.junit.Test

class TryCatchPairRDDFunctionsTest {

  @Test def combinesGiveOneValuePerKeyAndZeroValueOnFailure(): Unit = {
    val acc = calls(); val h = builder(acc)
    // One partition merges key a in order: 1, 1 + 2 = 3, (3, 3) fails and gives 0, 0 + 5 = 5.
    val pairs = sc.parallelize(Seq("a" -> 1, "a" -> 2, "a" -> 3, "a" -> 5, "b" -> 4), 1)
    // Used by the "/p" forms; the "/n" forms pass 2 partitions instead.
    val p = new HashPartitioner(2)
    // Starts each combiner from the first value unchanged.
    val id = (v: Int) => v
    // Keyed by the handler's name, so a failing assertion names the form and the keys double as
    // the expected operation list.
    val combined = Map(
      "combineByKey/p" -> pairs.tryCombineByKey(0)(id, add, _ + _, p, errorHandler = h("combineByKey/p")),
      "combineByKey/n" -> pairs.tryCombineByKey(0)(id, add, _ + _, 2, h("combineByKey/n")),
      "combineByKey" -> pairs.tryCombineByKey(0)(id, add, _ + _, h("combineByKey")),
      "withClassTag/p" -> pairs.tryCombineByKeyWithClassTag(0)(id, add, _ + _, p, errorHandler = h("withClassTag/p")),
      "withClassTag/n" -> pairs.tryCombineByKeyWithClassTag(0)(id, add, _ + _, 2, h("withClassTag/n")),
      "withClassTag" -> pairs.tryCombineByKeyWithClassTag(0)(id, add, _ + _, h("withClassTag")),
      "aggregateByKey/p" -> pairs.tryAggregateByKey(0, p)(add, _ + _, h("aggregateByKey/p")),
      "aggregateByKey/n" -> pairs.tryAggregateByKey(0, 2)(add, _ + _, h("aggregateByKey/n")),
      "aggregateByKey" -> pairs.tryAggregateByKey(0)(add, _ + _, h("aggregateByKey")),
      "foldByKey/p" -> pairs.tryFoldByKey(0, p)(add, h("foldByKey/p")),
      "foldByKey/n" -> pairs.tryFoldByKey(0, 2)(add, h("foldByKey/n")),
      "foldByKey" -> pairs.tryFoldByKey(0)(add, h("foldByKey")),
      "reduceByKey/p" -> pairs.tryReduceByKey(0)(p, add, h("reduceByKey/p")),
      "reduceByKey/n" -> pairs.tryReduceByKey(0)(add, h("reduceByKey/n"), 2),
      "reduceByKey" -> pairs.tryReduceByKey(0)(add, h("reduceByKey")))
    // With one input partition only add sees (3,3); merging across partitions uses plain _ + _.
    for ((op, rdd) <- combined) assertEquals(op, Map("a" -> 5, "b" -> 4), rdd.collect().toMap)
    // This form hands back a Map directly rather than an RDD.
    assertEquals(Map("a" -> 5, "b" -> 4), pairs.tryReduceByKeyLocally(0)(add, h("reduceByKeyLocally")))
    // Every combine fails once on (3,3), so expected calls are the sorted names, each with that
    // pair.
    val ops = (combined.keys.toList :+ "reduceByKeyLocally").sorted
    assertEquals(ops.map((_, "(3,3)", "bad (3,3)")), recorded(acc))
  }

  @Test def valueMapsDropThePairsThatThrew(): Unit = {
    val acc = calls(); val h = builder(acc)
    val pairs = sc.parallelize(Seq("a" -> 1, "a" -> 3, "b" -> 4), 2)
    assertEquals(List("a" -> 10, "b" -> 40), pairs.tryMapValues(f, h("tryMapValues")).collect().toList)
    // The whole Seq for 3 is dropped, so the 3 that v itself would add is missing too.
    assertEquals(List("a" -> 10, "a" -> 1, "b" -> 40, "b" -> 4),
      pairs.tryFlatMapValues(v => Seq(f(v), v), h("tryFlatMapValues")).collect().toList)
    assertEquals(List(("tryFlatMapValues", "3", "bad 3"), ("tryMapValues", "3", "bad 3")), recorded(acc))
  }
}
