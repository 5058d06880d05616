/*
 * Event carrying a system temperature as text, together with the isRaspberry flag given with it.
 */
package fr.braratec.octodroid.event.socket;

import android.support.annotation.NonNull;

public class SystemTemperatureEvent {

    @NonNull
    public String temperature;

    public boolean isRaspberry;

    public SystemTemperatureEvent(@NonNull String temperature, boolean isRaspberry) {
        this.temperature = temperature;
        this.isRaspberry = isRaspberry;
    }
}
