/*
 * Turns numeric location data into display strings: distances in meters or kilometers, latitude
 * and longitude in degrees, minutes and seconds with a hemisphere letter, and a location's method
 * bit set as a slash-separated list. Distances are rounded to one decimal by editing the decimal
 * text of the number. The sign of each coordinate is removed before the degree, minute and second
 * split. NaN inputs and a null location read "N/A".
 */
package unnamed;

import javax.microedition.location.Location;

public final class Geo {
   /**
    * Rounds half up in magnitude by reading the second digit after the dot: for 3.46 that digit is
    * 6, which is at least 5, so the first digit 4 becomes 5 and the result is 3.0 + 0.5 = 3.5; for
    * 3.44 the text is cut to "3.4". A value whose text has at most one digit after the dot, such
    * as 5.0, comes back unchanged.
    */
   public static double roundToOneDecimal(double value) {
      String valString = Double.toString(value);
      int indexOfDot;
      if((indexOfDot = valString.indexOf('.')) > 0 && indexOfDot + 2 < valString.length()) {
         int toRound;
         if((toRound = Integer.parseInt(valString.substring(indexOfDot + 2, indexOfDot + 3))) >= 5) {
            int first = Integer.parseInt(valString.substring(indexOfDot + 1, indexOfDot + 2)) + 1;
            // For negative input the tenths are subtracted, so -3.46 gives -3.0 - 0.5 = -3.5.
            value = Double.parseDouble(valString.substring(0, indexOfDot + 1)) + (value < 0.0D ? -first : first) / 10.0D;
         } else {
            value = Double.parseDouble(valString.substring(0, indexOfDot + 2));
         }
      }

      return value;
   }

   public static String formatDistance(double distance) {
      // Only values above 1000 switch to kilometers, so 1500 reads "1.5 kilometers" while exactly
      // 1000 stays "1000.0 meters".
      return Double.isNaN(distance)?"N/A":(distance > 1000.0D?roundToOneDecimal(distance / 1000.0D) + " kilometers":roundToOneDecimal(distance) + " meters");
   }

   public static String formatCoordinates(double lat, double lon) {
      if(!Double.isNaN(lat) && !Double.isNaN(lon)) {
         String latString = null;
         String lonString = null;
         if(lat >= 0.0D) {
            latString = formatDms(lat) + "N";
         } else {
            latString = formatDms(-lat) + "S";
         }

         if(lon >= 0.0D) {
            lonString = formatDms(lon) + "E";
         } else {
            lonString = formatDms(-lon) + "W";
         }

         return latString + " " + lonString;
      } else {
         return "N/A";
      }
   }

   /**
    * Expects a non-negative value, because callers pass the absolute value and add the hemisphere
    * letter themselves. The fraction becomes minutes and the minute fraction becomes seconds, both
    * truncated, so 12.5 gives 12°30'. A zero seconds or minutes part is left out, and parts below
    * 10 get a leading zero.
    */
   private static String formatDms(double dms) {
      String mins = "";
      double mod = dms % 1.0D;
      int degree = (int)(dms - mod);
      double tmp = 60.0D * mod;
      mod = tmp % 1.0D;
      int minute = (int)(tmp - mod);
      int second = (int)(60.0D * mod);
      if(second > 0) {
         if(second < 10) {
            mins = "0" + second + "\"";
         } else {
            mins = second + "\"";
         }
      }

      if(minute > 0) {
         if(minute < 10) {
            mins = "0" + minute + "'" + mins;
         } else {
            mins = minute + "'" + mins;
         }
      }

      return "" + degree + "\u00b0" + mins;
   }

   /**
    * Tests each bit of the location method in a fixed order and appends its label, putting "/"
    * between labels; if no bit matches, or the location is null, the result is "N/A".
    */
   public static String describeMethod(Location l) {
      String msg = null;
      if(l != null) {
         int method = l.getLocationMethod();
         if((method & 262144) != 0) {
            msg = "Assisted";
         }

         if((method & 524288) != 0) {
            if(msg != null) {
               msg = msg + "/";
            }

            msg = (msg != null ? msg : "") + "Unassisted";
         }

         if((method & 32) != 0) {
            if(msg != null) {
               msg = msg + "/";
            }

            msg = (msg != null ? msg : "") + "Angle of Arrival";
         }

         if((method & 8) != 0) {
            if(msg != null) {
               msg = msg + "/";
            }

            msg = (msg != null ? msg : "") + "Cell-ID";
         }

         if((method & 1) != 0) {
            if(msg != null) {
               msg = msg + "/";
            }

            msg = (msg != null ? msg : "") + "Satellite";
         }

         if((method & 16) != 0) {
            if(msg != null) {
               msg = msg + "/";
            }

            msg = (msg != null ? msg : "") + "Short-range";
         }

         if((method & 2) != 0) {
            if(msg != null) {
               msg = msg + "/";
            }

            msg = (msg != null ? msg : "") + "Time Difference";
         }

         if((method & 4) != 0) {
            if(msg != null) {
               msg = msg + "/";
            }

            msg = (msg != null ? msg : "") + "Time of Arrival";
         }

         if((method & 131072) != 0) {
            if(msg != null) {
               msg = msg + "/";
            }

            msg = (msg != null ? msg : "") + "Network based";
         }

         if((method & 65536) != 0) {
            if(msg != null) {
               msg = msg + "/";
            }

            msg = (msg != null ? msg : "") + "Terminal based";
         }
      }

      if(msg != null) {
         return msg;
      } else {
         return "N/A";
      }
   }
}
