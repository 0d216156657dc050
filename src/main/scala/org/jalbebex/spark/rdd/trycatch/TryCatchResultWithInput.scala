/*
 * Holds an input alongside the Try of its computation, with accessors for success, result,
 * fallback and error.
 */
package org.jalbebex.spark.rdd.trycatch

import scala.util.Try

private[jalbebex] case class TryCatchResultWithInput[T,U](input: T, result: Try[U]){
  def isFailure = result.isFailure
  def isSuccess = result.isSuccess

  def getInput = input
  def getResult = result.get
  def getResult(orElse: U) = result.getOrElse(orElse)
  def getError = result.failed.get
}
