package com.quatano

import java.time.LocalDate

import com.quatano.utils._
import org.joda.time.{DateTime, Period}
import com.typesafe.config.ConfigFactory
import org.apache.spark.sql.functions.{col, lit}
import org.apache.log4j.Logger
import org.apache.spark.sql.{SaveMode, SparkSession}

object ParserCybersecurity {

  final val PREVIOUS_ENV: String = "previous"
  final val PRODUCTION_ENV: String = "production"
  final val ALL_DAYS = "ALL"
  final val DATE_FROM = "DATE_FROM"
  final val DATE_TO = "DATE_TO"

  def main(args: Array[String]): Unit = {
    // Load configuration file
    val conf = ConfigFactory.load("app.conf")
    lazy val database = conf.getString("db.name")

    // Initialize logger and spark session
    implicit val logger = Logger.getLogger(this.getClass.getName)

    implicit val spark = SparkSession.builder
      .appName("Parser CiberSecurity files")
      .config("hive.exec.dynamic.partition", "true")
      .config("hive.exec.dynamic.partition.mode", "nonstrict")
      .enableHiveSupport()
      .getOrCreate()

    // With no arguments this defaults to yesterday as yyyy-MM-dd. Range bounds are read only when
    // exactly three arguments are given, otherwise both stay empty.
    val date = if (args.length > 0) args(0) else LocalDate.now().minusDays(1).toString
    val date_from = if (args.length == 3) args(1) else ""
    val date_to = if (args.length == 3) args(2) else ""
    // The environment is the text after the last underscore of the database name. A "previous"
    // database skips all processing.
    val env = database.split("_").last
    if (env != PREVIOUS_ENV) {
      if (date == ALL_DAYS) {
        executeDays(env, database, date_from, date_to)
      } else {
        executeProcess(env, date, database)
      }
    }
    spark.stop()
  }

  /**
   * Read data and save the parser
   * @param env : Production or previous
   * @param date: Date to execute
   * @param database: Database to connect
   * @param spark: Spark session
   * @param logger: Class to write logs
   */
  def executeProcess(env: String, date: String, database: String)(implicit spark: SparkSession, logger: Logger): Unit = {
    val sourceDirectory: String = Utils.getSourceDirectoryToProcess(env, date)
    val df = spark.read.json(sourceDirectory + "*")
    val result = getSecurityFields(df, date)
    // insertInto matches columns by position, not name, so the select order plus the trailing day
    // column must follow the table layout.
    result.write
      .mode(SaveMode.Overwrite)
      .insertInto(database + ".security_addresses")
    logger.info("Writing ciberSecurity logs data ...")
  }

  /**
   * Process and save the parser on a daily range
   * @param env : Production or previous
   * @param date_from: From date
   * @param date_to: To end date
   * @param database: Database to connect
   * @param spark: Spark session
   * @param logger: Class to write logs
   */
  def executeDays(env: String, database: String, date_from: String, date_to: String)(implicit spark: SparkSession, logger: Logger): Unit = {
    // Empty bounds fall back to a fixed start date and to yesterday.
    val startDate = if (date_from.isEmpty) new DateTime("2019-02-04") else new DateTime(date_from)
    val endDate =
      if (date_to.isEmpty)
        new DateTime(LocalDate.now().minusDays(1).toString)
      else
        new DateTime(date_to)

    val step = new Period().withDays(1)
    val range = Utils.dateRange(startDate, endDate, step)
    val dateList = range.toList.map(_.toString("yyyy-MM-dd"))
    // Days run one after another. An exception on one day stops the remaining days.
    dateList.foreach(date => executeProcess(env, date, database))
  }

  /**
   * Return dataframe with the security columns
   * @param df: Raw security logs
   * @param date: Value of the day column
   * @return Selected and parsed security fields
   */
  def getSecurityFields(df: org.apache.spark.sql.DataFrame, date: String): org.apache.spark.sql.DataFrame = {
    // Rows without zone_id are dropped before anything else.
    val dfClientId = df
      .filter("zone_id is not null")
      .withColumn("deviceReceiptTime", Utils.myUDFTimestamp(col("deviceReceiptTime")))

    val dfRenamed = dfClientId
      .withColumnRenamed("RealSourceAddress", "real_source_address")
      .withColumnRenamed("sourcePort", "real_source_port")
      .withColumnRenamed("sourceTranslatedAddress", "source_translated_address")
      .withColumnRenamed("sourceTranslatedPort", "source_translated_port")
      .withColumnRenamed("destinationAddress", "destination_address")
      .withColumnRenamed("destinationPort", "destination_port")
      .withColumnRenamed("transportProtocol", "transport_protocol")
      .withColumnRenamed("deviceReceiptTime", "fecha")


    // Every column outside this list is discarded. A listed column missing from the input fails
    // the query.
    val dfSelect = dfRenamed.select(
      "zone_id",
      "subnet_id",
      "real_source_address",
      "real_source_port",
      "source_translated_address",
      "source_translated_port",
      "destination_address",
      "destination_port",
      "fecha",
      "transport_protocol"
    )
    val dfFinal = dfSelect
      .withColumn("real_source_address", Utils.parse_ip_address(col("real_source_address")))
      .withColumn("real_source_port", Utils.parse_ip_address(col("real_source_port")))
      .withColumn("source_translated_address", Utils.parse_ip_address(col("source_translated_address")))
      .withColumn("source_translated_port", Utils.parse_ip_address(col("source_translated_port")))
      .withColumn("destination_address", Utils.parse_ip_address(col("destination_address")))
      .withColumn("destination_port", Utils.parse_ip_address(col("destination_port")))

    dfFinal
      .withColumnRenamed("zone_id", "client_id")
      .withColumnRenamed("subnet_id", "site_id")
      // Every row gets the same literal day string passed in.
      .withColumn("day", lit(date))
  }
}
