/*
 * Runs ParserCybersecurity.main end to end on a local Hive-enabled Spark session and checks the
 * rows it writes to security_production.security_addresses. The companion object creates the
 * tables once, stages stub logs where the job reads them, and reads one day back as pipe-joined
 * strings; each test stages its dates before calling main.
 */
package com.quatano

import java.nio.file.{Files, Paths, StandardCopyOption}
import java.time.LocalDate

import com.typesafe.config.ConfigFactory
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import scala.io.Source

object ParserCybersecurityTest {
  /**
   * A def, so every use calls getOrCreate and gets back the one shared session.
   */
  def session: SparkSession = SparkSession.builder.enableHiveSupport().getOrCreate()

  @BeforeClass def createTable(): Unit =
    // Spark SQL takes one statement per call, so the script is split on semicolons and blank
    // pieces are dropped before each runs.
    Source.fromFile("src/main/resources/security_addresses.sql").mkString.split(";").map(_.trim).filter(_.nonEmpty).foreach(session.sql)

  // Lays the sample of 2026-12-12 as the input of date under target/s3, which the tests mount as the production bucket.
  def lay(date: String): Unit = {
    // A date of 2026-11-02 becomes the folder es_cybersecurity/2026/11/02.
    val dir = Files.createDirectories(Paths.get("target/s3/es_cybersecurity/" + date.replace('-', '/')))
    Files.copy(Paths.get("stubs/s3/example-corp.data-production/es_cybersecurity/2026/12/12/logs.json"),
      dir.resolve("logs.json"), StandardCopyOption.REPLACE_EXISTING)
  }

  def rows(date: String): Seq[String] =
    // Sorting by client_id fixes the order for the comparison; mkString prints null as "null",
    // which is how the z3 row differs from z2's empty timestamp.
    session.sql("SELECT * FROM security_production.security_addresses WHERE day = :day ORDER BY client_id", Map("day" -> date))
      .collect().map(_.mkString("|"))
}

class ParserCybersecurityTest {
  import ParserCybersecurityTest._

  @Test def oneDateWritesThatDaysParsedRows(): Unit = {
    lay("2026-11-02")
    ParserCybersecurity.main(Array("2026-11-02"))
    assertEquals(Seq(
      "z1|s1|10.0.0.1|51234|203.0.113.7|40000|198.51.100.20|443|2026-12-12 08:30:15.123|TCP|2026-11-02",
      "z2|s2|10.0.0.2|5353|203.0.113.8|5353|198.51.100.53|53||UDP|2026-11-02",
      "z3|s3|10.0.0.3|8080|203.0.113.3|8081|198.51.100.3|80|null|TCP|2026-11-02"), rows("2026-11-02"))
  }

  @Test def noDateWritesYesterday(): Unit = {
    val yesterday = LocalDate.now().minusDays(1).toString
    lay(yesterday)
    ParserCybersecurity.main(Array())
    assertEquals(3, rows(yesterday).size)
  }

  @Test def rangeWritesEachDayAndKeepsTheOthers(): Unit = {
    val days = Seq("2026-10-30", "2026-10-31", "2026-11-01")
    days.foreach(lay)
    // ALL with the first and last date processes the whole span, and each day must still hold its
    // own three rows.
    ParserCybersecurity.main(Array("ALL", days.head, days.last))
    days.foreach(day => assertEquals(3, rows(day).size))
  }

  // The previous bucket isn't mounted: reading it would throw.
  @Test def previousDatabaseIsSkipped(): Unit = {
    System.setProperty("db.name", "security_previous")
    // Config is cached, so caches are dropped for main to see the db.name override, and dropped
    // again after clearing it so later tests get the default.
    ConfigFactory.invalidateCaches()
    try ParserCybersecurity.main(Array("2026-01-01"))
    finally {
      System.clearProperty("db.name")
      ConfigFactory.invalidateCaches()
    }
  }
}
