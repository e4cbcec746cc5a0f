package com.quatano.utils

import java.text.SimpleDateFormat

import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.Column
import org.joda.time.{DateTime, Period}

object Utils {

  def parse_ip_address: Column => Column = {
    x => split(ltrim(x), " ")(0)
  }

  def getSourceDirectoryToProcess(env: String, date: String): String = {
    // Expects yyyy-MM-dd; fewer than three dash-separated parts throws.
    val day = date.split("-")
    s"s3://example-corp.data-$env/es_cybersecurity/${day(0)}/${day(1)}/${day(2)}/"
  }

  def dateRange(from: DateTime, to: DateTime, step: Period): Iterator[DateTime] =
    // Includes to itself; a from after to yields nothing.
    Iterator.iterate(from)(_.plus(step)).takeWhile(!_.isAfter(to))

  val myUDFTimestamp: UserDefinedFunction = udf((s:String) => concatDate(s))

  def concatDate(s: String): String = {
    if (s != null && !s.isEmpty) {
      if (s.length > 12) {

        // Only the first 13 characters count; they must all be digits, are read as epoch
        // milliseconds and are formatted in the JVM default time zone.
        val strTimestamp = getUnixEpochRegex(s.substring(0, 13))
        if (validation(strTimestamp))
          // The last three of those digits become the fraction, so "...123" gives ".123".
          strTimestamp + "." + getSss(s.substring(0, 13))
        else
          ""
      }
      else
        ""
    }
    else
      s
  }

  def validation(str: String): Boolean ={
    // ^ # Match the beginning of the string.
    // \d{4} # Match exactly 4 digits.
    // \- # Match a dash.
    // ( # Start capture group #1 - month.
    //  0?[1-9] # Match 1 to 9 with optional leading zero.
    //  | # Or.
    // 1[012] # Match 10, 11 or 12.
    // ) # End capture group #1 - month.
    // \- # Match a dash.
    // ( # Start capture group #2 - day.
    // 0?[1-9] # Match 1 to 9 with optional leading zero.
    // | # Or.
    // [12][0-9] # Match 10-29.
    // | # Or.
    // 3[01] # Match 30 or 31.
    // ) # End capture group #2 - day.
    // $ # Match the end of the string.
    val expr = """^\d{4}\-(0?[1-9]|1[012])\-(0?[1-9]|[12][0-9]|3[01])$"""
    if (str.isEmpty)
      false
    else
      // Length 19 is the formatter's output size; only the date part is checked.
      str.length == 19 && str.substring(0,10).matches(expr)
  }

  def getUnixEpochRegex(s: String): String ={
    val expr = """[0-9]{13}"""
    val unix_epoch = if(s.matches(expr)) s  else ""
    val df = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss")
    if(unix_epoch.isEmpty)
      unix_epoch
    else
      df.format(unix_epoch.toLong)
  }

  def getSss(s: String): String ={
    if (s.length == 13)
      s.substring(10, 13)
    else
      ""
  }
}
