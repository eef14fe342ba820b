/*
 * Carries a GPS-connected flag and a Location across Android Parcel boundaries. The flag is held
 * as an int, 1 or 0, so writeToParcel can store it with writeInt. The private Parcel constructor,
 * reached through CREATOR, must read the fields in the same order writeToParcel writes them: flag
 * first, then location.
 */
package com.landelia.zenkiu.dto;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class EventoGps implements Parcelable {
	
	private Location m_Location;
	private int m_GpsConectado;
	
	public EventoGps(Boolean p_GpsConectado, Location p_Location) {
		this.setGpsConectado(p_GpsConectado);
		this.setLocation(p_Location);
	}
	
	private EventoGps(Parcel in) {
		m_GpsConectado = in.readInt();
		// The location is read with this class's loader, mirroring the writeParcelable call on the
		// writing side.
		m_Location = in.readParcelable(getClass().getClassLoader());
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public Boolean getGpsConectado() {
		// Any stored value other than 1 reads as false.
		if (m_GpsConectado == 1)
			return true;
		else
			return false;
	}

	public Location getLocation() {
		return m_Location;
	}



	/**
	 * @param p_GpsConectado
	 */
	public void setGpsConectado(Boolean p_GpsConectado) {
		// The ternary unboxes the Boolean, so a null argument throws NullPointerException; true
		// becomes 1 and false becomes 0.
		m_GpsConectado = p_GpsConectado?1:0;
	}

	/**
	 * @param p_Location
	 */
	public void setLocation(Location p_Location) {
		m_Location = p_Location;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(m_GpsConectado);
		dest.writeParcelable(m_Location, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	}
    public static final Parcelable.Creator<EventoGps> CREATOR
    = new Parcelable.Creator<EventoGps>() {
        @Override
        public EventoGps createFromParcel(Parcel in) {
            return new EventoGps(in);
        }

        @Override
        public EventoGps[] newArray(int size) {
            return new EventoGps[size];
        }
    };
}
