/*
 * Streams a single batch of 1 to 4 through the DStream wrappers, in their Scala and Java forms. It
 * checks that the failing 3 is dropped and reported, with its source where the wrapper propagates
 * one. Each test starts a StreamingContext on the shared SparkContext. It waits for the expected
 * number of values and then stops only the streaming part, so the shared context outlives it.
 */
package org.jalbebex.spark.rdd.trycatch.streaming

import _root_.java.util.concurrent.ConcurrentLinkedQueue

import org.apache.spark.streaming.api.java.JavaDStream
import org.apache.spark.streaming.dstream.DStream
import org.apache.spark.streaming.{Milliseconds, StreamingContext}
import org.jalbebex.spark.rdd.trycatch.TestSpark._
import org.jalbebex.spark.rdd.trycatch.ValueWithSource
import org.jalbebex.spark.rdd.trycatch.streaming.java.{JavaErrorHandlingDStream, JavaSourcePropagatingDStream}
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.mutable
import scala.jdk.CollectionConverters._

class StreamingTest {
  /** Streams one batch of 1 to 4 through make and returns its output once size values came, or after 60 s. */
  private def run(size: Int)(make: DStream[Int] => DStream[Int]): List[Int] = {
    // 100 ms batches; the one queued RDD arrives in the first batch.
    val ssc = new StreamingContext(sc, Milliseconds(100))
    val out = new ConcurrentLinkedQueue[Int]()
    // oneAtATime takes one RDD per batch, and each batch's values are collected on the driver into
    // a thread-safe queue.
    make(ssc.queueStream(mutable.Queue(sc.parallelize(1 to 4, 2)), oneAtATime = true)).foreachRDD(r => out.addAll(r.toJavaRDD().collect()))
    ssc.start()
    try {
      val deadline = System.currentTimeMillis() + 60000
      // Waits for the expected count, giving up after 60 s so a missing value fails the assertion
      // rather than hanging.
      while (out.size < size && System.currentTimeMillis() < deadline) Thread.sleep(20)
    } finally ssc.stop(stopSparkContext = false)
    // Sorted since the two streams in a union may add their values in either order.
    out.asScala.toList.sorted
  }
  private val vws30 = ("map", "ValueWithSource(30,3)", "bad 3")

  @Test def errorHandlingDStream(): Unit = {
    val acc = calls()
    assertEquals(List(10, 20, 40), run(3)(ErrorHandlingDStream.forDStream(_, builder(acc)).map(f)))
    assertEquals(List(("map", "3", "bad 3")), recorded(acc))
  }

  @Test def sourcePropagatingDStreamInBothForms(): Unit = {
    val acc = calls()
    // Two source-propagating streams over the same input, one per handler form, give each of 10,
    // 20, 40 twice; the three-argument handler adds no marker, so both calls read alike.
    val out = run(6)(s => SourcePropagatingDStream.fromSource(s, builder(acc)).map(_ * 10).map(y => f(y / 10)).union(
      SourcePropagatingDStream.fromSource(s, (op, vws, e) => acc.add((op, vws.toString, e.getMessage))).map(_ * 10).map(y => f(y / 10))))
    assertEquals(List(10, 10, 20, 20, 40, 40), out)
    assertEquals(List(vws30, vws30), recorded(acc))
  }

  @Test def javaErrorHandlingDStream(): Unit = {
    val acc = calls()
    // The Java stream is built over the Scala one, and .dstream unwraps the result for run.
    assertEquals(List(10, 20, 40), run(3)(s => JavaErrorHandlingDStream.fromStream(new JavaDStream(s), javaHandler[Any](acc)).map(x => f(x)).dstream))
    assertEquals(List(("map", "3", "bad 3")), recorded(acc))
  }

  @Test def javaSourcePropagatingDStream(): Unit = {
    val acc = calls()
    assertEquals(List(10, 20, 40), run(3)(s => JavaSourcePropagatingDStream.fromSource(new JavaDStream(s), javaHandler[ValueWithSource[_, Int]](acc))
      .map(x => x * 10).map(y => f(y / 10)).dstream))
    assertEquals(List(vws30), recorded(acc))
  }
}
