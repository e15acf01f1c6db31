/*
 * Nullable-parcel payload writer that stores the given duration's milliseconds as one long.
 */
package com.dravalia;

import android.os.Parcel;

import org.joda.time.Duration;

final class DurationWriter implements Util.NullableParcelWriter<Duration> {
    @Override
    public void write(Parcel out, Duration t) {
      out.writeLong(t.getMillis());
    }
  }
