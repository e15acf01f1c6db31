/*
 * Writes and reads nullable values to an Android Parcel with one scheme: an int flag, 1 for
 * present and 0 for null, followed by the value only when present. writeNullableObject and
 * readNullableObject handle the flag and hand the payload to a writer or reader callback; the
 * typed overloads supply those callbacks. Values must be read back in the same order and with the
 * same type they were written.
 */
package com.dravalia;

import android.os.Parcel;

import org.joda.time.DateTime;

public class Util {

  /**
   * Example: writing Integer 7 puts 1 then 7; writing a null Integer puts only 0, so the reader
   * sees the flag and reads nothing more.
   */
  public static <T> void writeNullableObject(Parcel out, T t, NullableParcelWriter<T> w) {
    out.writeInt(t != null ? 1 : 0);
    if (t != null)
      w.write(out, t);
  }

  public interface NullableParcelWriter<T> {
    void write(Parcel out, T t);
  }

  public static <T> T readNullableObject(Parcel in, NullableParcelReader<T> r) {
    int notNull = in.readInt();
    // Any non-zero flag counts as present, and the reader callback runs only then.
    return notNull != 0 ? r.read(in) : null;
  }

  public interface NullableParcelReader<T> {
    T read(Parcel in);
  }

  /**
   * A bare null literal does not compile against these overloads because several of them match;
   * callers cast it to the type they want.
   */
  public static void writeNullable(Parcel out, final DateTime dt) {
    writeNullableObject(out, dt, new NullableParcelWriter<DateTime>() {
      @Override
      public void write(Parcel out, DateTime t) {
        out.writeLong(dt.getMillis());
      }
    });
  }

  public static DateTime readNullableDateTime(Parcel in) {
    return readNullableObject(in, new NullableParcelReader<DateTime>() {
      @Override
      public DateTime read(Parcel in) {
        return new DateTime(in.readLong());
      }
    });
  }

  public static void writeNullable(Parcel out, final Long l) {
    writeNullableObject(out, l, new NullableParcelWriter<Long>() {
      @Override
      public void write(Parcel out, Long t) {
        out.writeLong(t);
      }
    });
  }

  public static Double readNullableDouble(Parcel in) {
    return readNullableObject(in, new NullableParcelReader<Double>() {
      @Override
      public Double read(Parcel in) {
        return in.readDouble();
      }
    });
  }

  public static void writeNullable(Parcel out, final Double d) {
    writeNullableObject(out, d, new NullableParcelWriter<Double>() {
      @Override
      public void write(Parcel out, Double t) {
        out.writeDouble(t);
      }
    });
  }

  public static Boolean readNullableBoolean(Parcel in) {
    return readNullableObject(in, new NullableParcelReader<Boolean>() {
      @Override
      public Boolean read(Parcel in) {
        return Util.readBoolean(in);
      }
    });
  }

  public static void writeNullable(Parcel out, final Boolean b) {
    writeNullableObject(out, b, new NullableParcelWriter<Boolean>() {
      @Override
      public void write(Parcel out, Boolean t) {
        Util.writeBoolean(out, t);
      }
    });
  }

  public static void writeNullable(Parcel out, final Integer i) {
    writeNullableObject(out, i, new NullableParcelWriter<Integer>() {
      @Override
      public void write(Parcel out, Integer t) {
        out.writeInt(t);
      }
    });
  }

  public static Integer readNullableInteger(Parcel in) {
    return readNullableObject(in, new NullableParcelReader<Integer>() {
      @Override
      public Integer read(Parcel in) {
        return in.readInt();
      }
    });
  }

  public static Long readNullableLong(Parcel in) {
    return readNullableObject(in, new NullableParcelReader<Long>() {
      @Override
      public Long read(Parcel in) {
        return in.readLong();
      }
    });
  }

  public static void writeNullable(Parcel out, final String s) {
    writeNullableObject(out, s, new NullableParcelWriter<String>() {
      @Override
      public void write(Parcel out, String s) {
        out.writeString(s);
      }
    });
  }

  /**
   * Stored as a single byte, 1 for true and 0 for false; a null Boolean fails on unboxing, so
   * nullable values go through writeNullable.
   */
  public static void writeBoolean(Parcel out, Boolean b) {
    out.writeByte((byte) (b ? 1 : 0));
  }

  public static String readNullableString(Parcel in) {
    return readNullableObject(in, new NullableParcelReader<String>() {
      @Override
      public String read(Parcel in) {
        return in.readString();
      }
    });
  }

  /**
   * Only the byte 1 reads as true; any other value reads as false.
   */
  public static boolean readBoolean(Parcel in) {
    return in.readByte() == 1;
  }

}
