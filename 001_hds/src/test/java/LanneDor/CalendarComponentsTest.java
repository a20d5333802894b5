/*
 * calendar() wraps component text in a minimal VCALENDAR, so each component's toIcal output can be
 * parsed back. The tests check alarm round-trips and the rules toIcal and setAction enforce. They
 * also check time zone round-trips with long lines folded, parameter-string splitting, and a
 * PropertyDelegate bound to a PropertyWriter.
 */
package LanneDor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

// Calendar components written as iCalendar text and read back through ComponentReader.
class CalendarComponentsTest {
   private static ComponentReader calendar(String components) {
      // Lines end in CRLF, as iCalendar text does.
      return new ComponentReader("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n" + components + "END:VCALENDAR\r\n");
   }

   @Test
   void alarmIsWrittenAndReadBack() {
      CalendarAlarm alarm = new CalendarAlarm("-PT15M", 3);
      alarm.setSummary("Disk alert");
      alarm.setDescription("Array 12 reports a failed disk");
      alarm.setAttendee("mailto:ops@example.com");
      alarm.setAttachment("http://example.com/report.txt");
      alarm.setFormatType("text/plain");
      alarm.setDuration("PT5M");
      alarm.setRepeat(2);

      // The alarm is nested in a VEVENT, so the reader is given the path /VCALENDAR/VEVENT/VALARM.
      ComponentReader reader = calendar("BEGIN:VEVENT\r\nSUMMARY:x\r\n" + alarm.toIcal() + "END:VEVENT\r\n");
      CalendarAlarm read = new CalendarAlarm();
      read.readFrom(reader, "/VCALENDAR/VEVENT/VALARM");
      assertTrue(CalendarAlarm.equalContent(alarm, read));
   }

   @Test
   void alarmRules() {
      // An alarm with nothing set writes no text at all.
      assertEquals("", new CalendarAlarm().toIcal());
      CalendarAlarm alarm = new CalendarAlarm("-PT5M", 2);
      alarm.setAttachment("http://example.com/a.wav");
      // With action 2 the attachment is not written.
      assertFalse(alarm.toIcal().contains("ATTACH"));
      alarm.setDuration("PT5M");
      // Once a duration is set on this alarm, toIcal throws.
      assertEquals(703, assertThrows(CalendarException.class, alarm::toIcal).getCode());
      // An empty trigger makes toIcal throw a different code.
      assertEquals(702, assertThrows(CalendarException.class, () -> new CalendarAlarm("", 1).toIcal()).getCode());
      // An out-of-range action is refused, and the previous action is kept.
      assertEquals(222, assertThrows(CalendarException.class, () -> alarm.setAction(4)).getCode());
      assertEquals(2, alarm.getAction());
   }

   @Test
   void timeZoneIsWrittenAndReadBackWithFoldedLines() {
      TimeZoneComponent zone = new TimeZoneComponent();
      zone.setTzid("Europe/Oslo");
      zone.setStdDtStart("19701025T030000");
      zone.setStdRrule("FREQ=YEARLY;INTERVAL=1;BYMONTH=10;BYDAY=-1SU;BYHOUR=3;BYMINUTE=0;BYSECOND=0;WKST=MO");
      zone.setStdOffsetFrom("+0200");
      zone.setStdOffsetTo("+0100");
      zone.setDstName("CEST");
      String text = zone.toIcal();
      // CRLF followed by a space is a folded line, which the long RRULE requires.
      assertTrue(text.contains("\r\n "));

      TimeZoneComponent read = new TimeZoneComponent();
      read.readFrom(calendar(text));
      assertEquals(zone.getStdRrule(), read.getStdRrule());
      // Reading and rewriting reproduce the folded text byte for byte.
      assertEquals(text, read.toIcal());
      TimeZoneComponent untouched = new TimeZoneComponent();
      untouched.setTzid("UTC");
      // A calendar with no VTIMEZONE leaves the fields already set untouched.
      untouched.readFrom(calendar(""));
      assertEquals("UTC", untouched.getTzid());
   }

   @Test
   void parametersAndBoundDelegate() {
      ParameterList list = new ParameterList();
      // Spaces around names and values are trimmed and the empty item is skipped. A name with no
      // "=" gets "", and only the first "=" splits, so "x=a=b" gives x and "a=b".
      list.setParamString(" role = CHAIR ,rsvp,,x=a=b");
      list.parseParameters();
      assertEquals(List.of("role", "rsvp", "x"), list.names);
      assertEquals(List.of("CHAIR", "", "a=b"), list.values);

      PropertyDelegate delegate = new PropertyDelegate();
      delegate.setOwner("ops");
      PropertyWriter target = new PropertyWriter();
      // Binding copies the delegate's values into the target, and later changes to the target are
      // read through the delegate.
      delegate.bind(target);
      assertEquals("ops", target.getOwner());
      target.setPriority(5);
      assertEquals(5, delegate.getPriority());
   }
}
