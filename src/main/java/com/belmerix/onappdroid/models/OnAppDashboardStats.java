/*
 * Holds the dashboard's CPU, memory, storage and I/O figures as text and turns them into numbers
 * and percentages for display. Each stat is a non-static inner class, so creating one needs an
 * enclosing OnAppDashboardStats instance. OnAppStat supplies text getters that fall back to "0",
 * and its percentage methods call the abstract getCalculated* methods, which each subclass
 * implements with its own unit parser. Memory and storage parse to megabytes, CPU to a whole
 * count, and I/O to values scaled by 1000 or a million.
 */
package com.belmerix.onappdroid.models;

import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OnAppDashboardStats implements Cacheable {
	private OnAppCPUStat cpu;
	private OnAppMemoryStorageStat memory;
	private OnAppMemoryStorageStat storage;
	private OnAppIOStat io;

	public OnAppCPUStat getCpu() {
		return cpu;
	}

	public OnAppMemoryStorageStat getMemory() {
		return memory;
	}

	public OnAppMemoryStorageStat getStorage() {
		return storage;
	}

	public OnAppIOStat getIo() {
		return io;
	}

	public void setCpu(OnAppCPUStat cpu) {
		this.cpu = cpu;
	}

	public void setMemory(OnAppMemoryStorageStat memory) {
		this.memory = memory;
	}

	public void setStorage(OnAppMemoryStorageStat storage) {
		this.storage = storage;
	}

	public void setIo(OnAppIOStat io) {
		this.io = io;
	}
	
	/**
	 * Base for the CPU, memory/storage and I/O stats; the text getters never return null, and
	 * every subclass parser returns 0 when parsing throws.
	 */
	public abstract class OnAppStat implements Cacheable {
		private String usage;
		private String available;
		private String total;

		public String getUsage() {
			if (usage != null) {
				return usage;
			}
			return "0";
		}

		public String getAvailable() {
			if (available != null) {
				return available;
			}
			return "0";
		}

		public String getTotal() {
			if (total != null) {
				return total;
			}
			return "0";
		}

		public void setUsage(String usage) {
			this.usage = usage;
		}

		public void setAvailable(String available) {
			this.available = available;
		}

		public void setTotal(String total) {
			this.total = total;
		}

		/**
		 * Usage over total as a whole percent, capped at 100 and reported as -1 below zero; usage
		 * 512 with total 2048 gives 25. A zero total gives NaN or Infinity rather than an
		 * exception, and intValue turns NaN into 0 and Infinity into Integer.MAX_VALUE, which the
		 * cap turns into 100.
		 */
		public int getPercentageUsed() {
			try {
				Double usage = getCalculatedUsage();
				Double total = getCalculatedTotal();
				int percentage = Double.valueOf(
						usage.doubleValue()
								/ total.doubleValue() * 100).intValue();
				if (percentage > 100) {
					return 100;
				}
				if (percentage < 0) {
					return -1;
				}
				return percentage;
			} catch (Exception e) {
				return 0;
			}
		}

		/**
		 * Same ratio without the cap, so results above 100 or below 0 pass through unchanged.
		 */
		public int getDisplayPercentage() {
			try {
				return Double
						.valueOf(
								getCalculatedUsage()
										/ getCalculatedTotal() * 100)
						.intValue();
			} catch (Exception e) {
				return 0;
			}
		}

		public abstract double getCalculatedUsage();

		public abstract double getCalculatedAvailable();

		public abstract double getCalculatedTotal();
	}

	public class OnAppMemoryStorageStat extends OnAppStat {

		private static final String GB_SPLIT = "gb";
		private static final String MB_SPLIT = "mb";
		private static final String TB_SPLIT = "tb";

		@Override
		public double getCalculatedUsage() {
			return split(getUsage());
		}

		@Override
		public double getCalculatedAvailable() {
			return split(getAvailable());
		}

		@Override
		public double getCalculatedTotal() {
			return split(getTotal());
		}
		
		/**
		 * Converts size text to megabytes. MB is checked first, then TB, and anything else,
		 * including a bare number, is treated as GB: "2 GB" gives 2048, "1.5 TB" gives 1572864,
		 * "512 MB" gives 512.
		 */
		private double split(String calculation) {
			try {
				calculation = calculation.toLowerCase().trim();
				if (calculation.contains(MB_SPLIT)) {
					return parseDouble(calculation.split(MB_SPLIT)[0]);
				}
				if (calculation.contains(TB_SPLIT)) {
					return parseDouble(calculation.split(TB_SPLIT)[0])
							* (1024 * 1024);
				}
				return parseDouble(calculation.split(GB_SPLIT)[0]) * 1024;
			} catch (Exception e) {
				return 0;
			}
		}
		
		/**
		 * Reads the first run of digits and dots; text with no digits gives 0.
		 */
		private double parseDouble(String string) {
			String REGEX = "(?!=\\d\\.\\d\\.)([\\d.]+)";
			Pattern pattern = Pattern.compile(REGEX);
			Matcher matcher = pattern.matcher(string);
			if (matcher.find()) {
				return Double.parseDouble(matcher.group(1));
			}
			return 0;
		}
	}

	public class OnAppCPUStat extends OnAppStat {

		private static final String CPU_SPLIT = "core";

		@Override
		public double getCalculatedUsage() {
			return split(getUsage());
		}

		@Override
		public double getCalculatedAvailable() {
			return split(getAvailable());
		}

		@Override
		public double getCalculatedTotal() {
			return split(getTotal());
		}
		
		/**
		 * Non-digit text acts as the delimiter, so the first digit run is the value: "4 cores"
		 * gives 4, but the decimal point also splits, so "2.5" gives 2. Text without digits throws
		 * inside and returns 0.
		 */
		private double split(String calculation) {
			try {
				Scanner scanner = new Scanner(calculation).useDelimiter("\\D+");
				return scanner.nextDouble();
			} catch (Exception e) {
				return 0;
			}
		}
	}

	public class OnAppIOStat extends OnAppStat {

		private static final String K_SPLIT = "k";
		private static final String M_SPLIT = "m";
		private String written;
		private String read;

		public String getWritten() {
			if (written != null) {
				return written;
			}
			return "0";
		}

		public String getRead() {
			if (read != null) {
				return read;
			}
			return "0";
		}

		public void setWritten(String written) {
			this.written = written;
		}

		public void setRead(String read) {
			this.read = read;
		}

		public double getCalculatedWritten() {
			return split(getWritten());
		}

		public double getCalculatedRead() {

			return split(getRead());
		}

		/**
		 * Written share of read plus written: read "3k" and written "1k" give 3000 and 1000, so
		 * 1000/4000 is 25. When both are 0 the ratio is NaN and intValue yields 0.
		 */
		@Override
		public int getPercentageUsed() {
			try {
				double total = getCalculatedRead() + getCalculatedWritten();
				double writePercentage = getCalculatedWritten() / total;
				int percentage = Double.valueOf(writePercentage * 100)
						.intValue();
				if (percentage > 100) {
					return 100;
				}
				if (percentage < 0) {
					return -1;
				}
				return percentage;
			} catch (Exception e) {
				return 0;
			}
		}
		
		/**
		 * Applies decimal factors, checking "m" before "k": "1.5 M" gives 1500000, "200 k" gives
		 * 200000, and a bare number passes through.
		 */
		private double split(String calculation) {
			try {
				calculation = calculation.toLowerCase().trim();
				if (calculation.contains(M_SPLIT)) {
					calculation = calculation.split(M_SPLIT)[0].trim();
					return Double.valueOf(calculation) * 1000 * 1000;
				} else if (calculation.contains(K_SPLIT)) {
					calculation = calculation.split(K_SPLIT)[0].trim();
					return Double.valueOf(calculation) * 1000;
				}
				return Double.valueOf(calculation.trim());
			} catch (Exception e) {
				return 0;
			}
		}
		
		/**
		 * Fixed at 0, so the inherited getDisplayPercentage computes 0/0 and returns 0 for I/O.
		 */
		@Override
		public double getCalculatedUsage() {
			return 0;
		}

		@Override
		public double getCalculatedAvailable() {
			return 0;
		}

		@Override
		public double getCalculatedTotal() {
			return 0;
		}
	}

}
