/*
 * Payload reader that rebuilds a Duration from one long of milliseconds.
 */
package com.dravalia;

import android.os.Parcel;

import org.joda.time.Duration;

final class DurationReader implements Util.NullableParcelReader<Duration> {
    @Override
    public Duration read(Parcel in) {
      return new Duration(in.readLong());
    }
}
