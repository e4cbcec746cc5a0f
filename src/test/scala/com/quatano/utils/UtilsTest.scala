/*
 * Unit tests pinning Utils' input rules: which timestamp strings concatDate and validation accept,
 * that dateRange includes its end, and how the source folder path is built from a dashed date.
 */
package com.quatano.utils

import org.joda.time.{DateTime, Period}
import org.junit.Assert._
import org.junit.Test

class UtilsTest {
  @Test def concatDateNeedsThirteenDigits(): Unit = {
    // A 16-digit value yields a timestamp to milliseconds; 12 digits, a non-digit or empty input
    // yield an empty string.
    assertEquals("2026-12-12 08:30:15.123", Utils.concatDate("1797064215123456"))
    assertEquals("", Utils.concatDate("179706421512"))
    assertEquals("", Utils.concatDate("17970642151x3"))
    assertEquals("", Utils.concatDate(""))
  }

  @Test def validationChecksLengthAndDate(): Unit = {
    assertTrue(Utils.validation("2026-12-12 08:30:15"))
    assertFalse(Utils.validation(""))
    assertFalse(Utils.validation("2026-12-12 08:30"))
    assertFalse(Utils.validation("2026-13-12 08:30:15"))
  }

  @Test def dateRangeIncludesToAndIsEmptyWhenFromIsAfterTo(): Unit = {
    val day = new Period().withDays(1)
    // From the 12th to the 13th by one day gives both days, so the end is included.
    assertEquals(2, Utils.dateRange(new DateTime("2026-12-12"), new DateTime("2026-12-13"), day).size)
    assertTrue(Utils.dateRange(new DateTime("2026-12-13"), new DateTime("2026-12-12"), day).isEmpty)
  }

  @Test def sourceDirectoryNeedsThreeDateParts(): Unit = {
    assertEquals("s3://example-corp.data-production/es_cybersecurity/2026/12/12/",
      Utils.getSourceDirectoryToProcess("production", "2026-12-12"))
    // Without dashes the date can't be split into year, month and day, and the call throws instead
    // of returning a path.
    assertThrows(classOf[ArrayIndexOutOfBoundsException], () => Utils.getSourceDirectoryToProcess("production", "20261212"))
  }
}
