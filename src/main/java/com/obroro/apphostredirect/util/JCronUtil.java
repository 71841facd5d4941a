/*
 * Builds Quartz cron triggers for daily, weekly and monthly schedules from a minute and an hour.
 * Results are returned as sets because a single monthly schedule can need two triggers. Every
 * expression fires at second 0. CronScheduleBuilder.cronSchedule throws a RuntimeException when
 * the formatted expression fails to parse, for example with an out-of-range minute.
 */
package com.obroro.apphostredirect.util;

import java.time.Month;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.quartz.CronScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

public class JCronUtil {

	/**
	 * For minutes 30 and hours 2, the expression is "0 30 2 * * ?", which fires at 02:30:00 every
	 * day.
	 */
	public static Set<Trigger> daily(final int minutes, final int hours) {
		return Collections
			.singleton(
				TriggerBuilder
					.newTrigger()
					.withSchedule(
							CronScheduleBuilder.cronSchedule(String
								.format(
										"0 %1$s %2$s * * ?",
										minutes,
										hours
								)
							)
					)
					.build()
			);
	}

	/**
	 * dayOfWeek goes straight into the Quartz day-of-week field, where 1 is Sunday, and
	 * day-of-month is '?' because Quartz rejects setting both. For example, (0, 9, 2) gives "0 0 9
	 * ? * 2", which fires Mondays at 09:00.
	 */
	public static Set<Trigger> weekly(final int minutes, final int hours, final int dayOfWeek) {
		return Collections
			.singleton(
				TriggerBuilder
					.newTrigger()
					.withSchedule(
							CronScheduleBuilder.cronSchedule(String
								.format(
										"0 %1$s %2$s ? * %3$s",
										minutes,
										hours,
										dayOfWeek
								)
							)
					)
					.build()
			);
	}

	public static Set<Trigger> monthly(final int minutes, final int hours, final int day) {
		// Every month has days 1 to 28, so one trigger covers the whole year. Zero or negative
		// values also take this branch and give an expression Quartz cannot parse.
		if (day <= 28) {
			return Collections
				.singleton(
					TriggerBuilder
						.newTrigger()
						.withSchedule(
								CronScheduleBuilder.cronSchedule(String
									.format(
											"0 %1$s %2$s %3$s * ?",
											minutes,
											hours,
											day
									)
								)
						)
						.build()
				);
		}

		// Days 29 and 30: last day of February, the given day in every other month
		if (day == 29 || day == 30) {
			// This first trigger fires on the last day ('L') of February, and the trailing '*'
			// fills the optional year field.
			Set<Trigger> expressions = new HashSet<>();
			expressions
				.add(
					TriggerBuilder
						.newTrigger()
						.withSchedule(
								CronScheduleBuilder.cronSchedule(String
									.format(
											"0 %1$s %2$s L %3$s ? *",
											minutes,
											hours,
											Month.FEBRUARY
									)
								)
						)
						.build()
				);
			// Each of these eleven months has at least 30 days, so day 29 or 30 always exists in
			// them.
			expressions
				.add(
					TriggerBuilder
						.newTrigger()
						.withSchedule(
								CronScheduleBuilder.cronSchedule(String
									.format(
											"0 %1$s %2$s %3$s %4$s,%5$s,%6$s,%7$s,%8$s,%9$s,%10$s,%11$s,%12$s,%13$s,%14$s ?",
											minutes,
											hours,
											day,
											Month.JANUARY,
											Month.MARCH,
											Month.APRIL,
											Month.MAY,
											Month.JUNE,
											Month.JULY,
											Month.AUGUST,
											Month.SEPTEMBER,
											Month.OCTOBER,
											Month.NOVEMBER,
											Month.DECEMBER
									)
								)
						)
						.build()
				);
			// The HashSet gives no order between the two triggers, and the wrapper makes the
			// result read-only.
			return Collections.unmodifiableSet(expressions);
		}

		// Any later day runs on the last day of each month
		return Collections
			.singleton(
				TriggerBuilder
					.newTrigger()
					.withSchedule(
							CronScheduleBuilder.cronSchedule(String
								.format(
										"0 %1$s %2$s L * ?",
										minutes,
										hours
								)
							)
					)
					.build()
			);
	}

}
