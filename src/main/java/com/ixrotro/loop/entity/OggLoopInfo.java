/*
 * Describes the loop section of an Ogg track either as PCM offsets or as seconds, chosen by which
 * constructor is called. infoType records which pair is filled, and the other pair stays zero.
 * pcm2Second and second2Pcm convert between the two by FmlPlayer.getFreq(). Instances move through
 * a Parcel or Java serialization and compare equal on every field.
 */
package com.ixrotro.loop.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.seldatra.audiolibrary.FmlPlayer;

import java.io.Serializable;

public class OggLoopInfo implements Serializable, Parcelable {

    /**
     * Shows which field pair holds the loop, so callers should check it before reading the PCM or
     * second values.
     */
    private InfoType infoType;

    private long oggLoopStartPcmOffset;

    private long oggLoopPcmLength;

    private double oggLoopStartSecond;

    private double oggLoopSecondLength;

    /**
     * Both constructors set this to false; callers mark values entered by the user through
     * setCustomInfo.
     */
    private boolean isCustomInfo;

    public OggLoopInfo(long oggLoopStartPcmOffset, long oggLoopPcmLength) {
        this.infoType = InfoType.PCM;
        this.oggLoopStartPcmOffset = oggLoopStartPcmOffset;
        this.oggLoopPcmLength = oggLoopPcmLength;
        this.isCustomInfo = false;
    }

    public OggLoopInfo(double oggLoopStartSecond, double oggLoopSecondLength) {
        this.infoType = InfoType.SECOND;
        this.oggLoopStartSecond = oggLoopStartSecond;
        this.oggLoopSecondLength = oggLoopSecondLength;
        this.isCustomInfo = false;
    }

    public enum InfoType {
        PCM,
        SECOND
    }

    public InfoType getInfoType() {
        return infoType;
    }

    public long getOggLoopStartPcmOffset() {
        return oggLoopStartPcmOffset;
    }

    public long getOggLoopPcmLength() {
        return oggLoopPcmLength;
    }

    public double getOggLoopStartSecond() {
        return oggLoopStartSecond;
    }

    public double getOggLoopSecondLength() {
        return oggLoopSecondLength;
    }

    public void setCustomInfo(boolean customInfo) {
        isCustomInfo = customInfo;
    }

    public boolean isCustomInfo() {
        return isCustomInfo;
    }

    /**
     * Divides by FmlPlayer.getFreq(): with 44100, an offset of 88200 gives 2.0.
     */
    public static double pcm2Second(long pcmValue) {
        return (double) pcmValue / FmlPlayer.getFreq();
    }

    public static long second2Pcm(double secondValue) {
        // Multiplies, then truncates toward zero: with 44100, 1.5 gives 66150 and 0.00001 gives 0.
        return (long) (FmlPlayer.getFreq() * secondValue);
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj != null && obj instanceof OggLoopInfo) {
            OggLoopInfo oggLoopInfo = (OggLoopInfo) obj;
            // Info types must match first, so a PCM loop never equals a seconds loop of the same
            // span.
            if (oggLoopInfo.getInfoType() == getInfoType()) {
                if (oggLoopInfo.getOggLoopStartPcmOffset() == getOggLoopStartPcmOffset()
                        && oggLoopInfo.getOggLoopPcmLength() == getOggLoopPcmLength()
                        && oggLoopInfo.getOggLoopStartSecond() == getOggLoopStartSecond()
                        && oggLoopInfo.getOggLoopSecondLength() == getOggLoopSecondLength()
                        && oggLoopInfo.isCustomInfo() == isCustomInfo()) {
                    isEqual = true;
                }
            }
        }
        return isEqual;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor below; InfoType is stored by ordinal, so
        // reordering it changes how saved parcels read.
        dest.writeInt(this.infoType.ordinal());
        dest.writeLong(this.oggLoopStartPcmOffset);
        dest.writeLong(this.oggLoopPcmLength);
        dest.writeDouble(this.oggLoopStartSecond);
        dest.writeDouble(this.oggLoopSecondLength);
        dest.writeByte(this.isCustomInfo ? (byte) 1 : (byte) 0);
    }

    protected OggLoopInfo(Parcel in) {
        this.infoType = InfoType.values()[in.readInt()];
        this.oggLoopStartPcmOffset = in.readLong();
        this.oggLoopPcmLength = in.readLong();
        this.oggLoopStartSecond = in.readDouble();
        this.oggLoopSecondLength = in.readDouble();
        this.isCustomInfo = in.readByte() != 0;
    }

    public static final Parcelable.Creator<OggLoopInfo> CREATOR = new Parcelable.Creator<OggLoopInfo>() {
        @Override
        public OggLoopInfo createFromParcel(Parcel source) {
            return new OggLoopInfo(source);
        }

        @Override
        public OggLoopInfo[] newArray(int size) {
            return new OggLoopInfo[size];
        }
    };

}
