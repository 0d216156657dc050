/*
 * Checks that ErrorHandlingRDD drops the elements whose function throws and keeps running over the
 * rest. Each dropped element goes to the handler that one shared builder makes for the operation's
 * name. Pair operations come in through ErrorHandlingPairRDDFunctions and report under their own
 * names. Each test gathers handler calls in a fresh accumulator and compares them, sorted, only
 * after all its actions have run, so the counts include every time a lineage is computed again.
 */
package org.jalbebex.spark.rdd.trycatch

import org.jalbebex.spark.rdd.trycatch.TestSpark._
import org.junit.Assert.{assertEquals, assertSame}
import org.junit.Test

class ErrorHandlingRDDTest {

  @Test def operationsDropFailuresAndResultsKeepHandling(): Unit = {
    val acc = calls(); val b = builder(acc)
    // Two partitions of 1 to 4; f throws only for 3, so 30 is missing from each result below.
    val eh = new ErrorHandlingRDD(sc.parallelize(1 to 4, 2), b)
    val mapped = eh.map(f)
    assertEquals(List(10, 20, 40), mapped.collect().toList)
    // The Seq for 3 is never built, so its x goes as well: neither 30 nor 3 appears, while 1, 2
    // and 4 keep both values.
    assertEquals(List(10, 1, 20, 2, 40, 4), eh.flatMap(x => Seq(f(x), x)).collect().toList)
    // 1 gives 10, which is not above 10; 2 and 4 pass; 3 throws and is reported under "filter",
    // not "map".
    assertEquals(List(2, 4), eh.filter(f(_) > 10).collect().toList)
    assertEquals(List((10, 1), (20, 2), (40, 4)), eh.keyBy(f).collect().toList)
    // The result of map must carry the very builder instance, so later operations on it still
    // report.
    assertSame(b, mapped.asInstanceOf[ErrorHandlingRDD[Int]].errorHandlerBuilder)
    // mapped yields 10, 20, 40 and this filter throws on 20, so "filter" gets input "20" while 3
    // fails again upstream.
    assertEquals(List(10, 40), mapped.filter(y => if (y == 20) bad(y) else true).collect().toList)
    // keyBy is map; the last line computes mapped again, so 3 reaches the "map" handler three times.
    assertEquals(List(("filter", "20", "bad 20"), ("filter", "3", "bad 3"), ("flatMap", "3", "bad 3"),
      ("map", "3", "bad 3"), ("map", "3", "bad 3"), ("map", "3", "bad 3")), recorded(acc))
  }

  @Test def pairFunctionsHandleErrorsUnderTheirOperationName(): Unit = {
    import ErrorHandlingPairRDDFunctions._
    val acc = calls(); val b = builder(acc)
    // One partition merges key a in order: 1, 1 + 2 = 3, (3, 3) fails, then 5 is merged into the
    // replacement combiner.
    val pairs = new ErrorHandlingRDD(sc.parallelize(Seq("a" -> 1, "a" -> 2, "a" -> 3, "a" -> 5, "b" -> 4), 1), b)
    // Only the value goes to f, so the handler sees "3" rather than the pair, and key a keeps its
    // other three values.
    assertEquals(List("a" -> 10, "a" -> 20, "a" -> 50, "b" -> 40), pairs.mapValues(f).collect().toList)
    assertEquals(List("a" -> 10, "a" -> 20, "a" -> 50, "b" -> 40), pairs.flatMapValues(v => Seq(f(v))).collect().toList)
    // Kept in a val so the map below runs on this same combined result.
    val reduced = pairs.reduceByKey(add)
    // The expected calls hold four entries named combineByKeyWithClassTag, one for each of these
    // four combines, each failing once on the operands (3,3).
    for (combined <- Seq(reduced, pairs.foldByKey(0)(add), pairs.aggregateByKey(0)(add, _ + _),
                         pairs.combineByKey((v: Int) => v, add, _ + _)))
      assertEquals(Map("a" -> 5, "b" -> 4), combined.collect().toMap)
    // From a -> 5 and b -> 4: f(4) gives 40 and f(3) throws, so the whole pair "(b,4)" reaches the
    // "map" handler with message "bad 3".
    assertEquals(List(40), reduced.map(kv => f(kv._2 - 1)).collect().toList)
    val combines = List.fill(4)(("combineByKeyWithClassTag", "(3,3)", "bad (3,3)"))
    assertEquals(combines ++ List(("flatMapValues", "3", "bad 3"), ("map", "(b,4)", "bad 3"), ("mapValues", "3", "bad 3")),
      recorded(acc))
  }
}
