/*
 * Runs a local context that parses strings, some of them not numbers, in three ways. These are
 * tryMap, map on an ErrorHandlingRDD, and map on a SourcePropagatingRDD. After each it prints the
 * parsed values and the handler calls gathered in one accumulator. It then clears that accumulator
 * for the next run and stops the context at the end.
 */
package org.jalbebex.spark.rdd.trycatch.example

import org.apache.spark.{SparkConf, SparkContext}
import org.jalbebex.spark.rdd.trycatch.TryCatchRDDFunctions._
import org.jalbebex.spark.rdd.trycatch.{ErrorHandlingRDD, SourcePropagatingRDD}

/** Parses numbers of which some are not, and prints what comes back and what the handlers got. */
object TryCatchExample {
  def main(args: Array[String]): Unit = {
    val sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("trycatch-example").set("spark.ui.enabled", "false"))
    val calls = sc.collectionAccumulator[String]("handler calls")
    // Makes a handler per operation that records its name, the failing input and the throwable.
    val builder = (op: String) => (input: Any, t: Throwable) => calls.add(s"[$op] $input: $t")
    val inputs = sc.parallelize(Seq("1", "2", "x", "4", "y"), 2)

    def show(name: String, results: Array[Int]): Unit = {
      println(s"$name returned ${results.mkString(", ")}")
      calls.value.forEach(call => println(s"  handler got $call"))
      // Cleared so each printout lists only the calls from its own run.
      calls.reset()
    }

    show("tryMap", inputs.tryMap(_.toInt, builder("tryMap")).collect())
    show("ErrorHandlingRDD map", new ErrorHandlingRDD(inputs, builder).map(_.toInt).collect())
    // Appending "0" turns "1" into "10", and "x0" fails with "x" carried as its source.
    show("SourcePropagatingRDD map", SourcePropagatingRDD.fromSource(inputs, builder).map(_ + "0").map(_.toInt).collect())
    sc.stop()
  }
}
