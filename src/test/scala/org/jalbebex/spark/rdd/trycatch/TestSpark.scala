package org.jalbebex.spark.rdd.trycatch

import org.apache.spark.util.CollectionAccumulator
import org.apache.spark.{SparkConf, SparkContext}
import org.jalbebex.spark.rdd.trycatch.java.JavaErrorHandler

import scala.jdk.CollectionConverters._

/** The local SparkContext the tests share, and the functions and handlers they use. */
object TestSpark {
  lazy val sc: SparkContext = {
    val context = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("trycatch-tests").set("spark.ui.enabled", "false"))
    context.setLogLevel("WARN")
    context
  }

  /** Handler calls as (operation, input, exception message), gathered from the executor threads. */
  type Calls = CollectionAccumulator[(String, String, String)]
  def calls(): Calls = sc.collectionAccumulator[(String, String, String)]
  def recorded(acc: Calls): List[(String, String, String)] = acc.value.asScala.toList.sorted

  def builder(acc: Calls): String => (Any, Throwable) => Unit =
    op => (input, t) => acc.add((op, String.valueOf(input), t.getMessage))
  def javaHandler[X](acc: Calls): JavaErrorHandler[X] =
    (op, input, t) => acc.add((op, String.valueOf(input), t.getMessage))

  def bad(x: Any): Nothing = throw new IllegalArgumentException(s"bad $x")
  /** Throws for 3 only. */
  def f(x: Int): Int = if (x == 3) bad(x) else x * 10
  /** Throws when it meets 3 as its second operand. */
  val add: (Int, Int) => Int = (a, b) => if (b == 3) bad((a, b)) else a + b
  /** Throws for the partition that holds 3. */
  def part(it: Iterator[Int]): Iterator[Int] = { val l = it.toList; if (l.contains(3)) bad(l) else l.iterator }
}
