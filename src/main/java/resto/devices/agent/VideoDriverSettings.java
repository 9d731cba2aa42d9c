/*
 * Holds video capture settings for a device: port, stream encoding (bitrate, fps, sharpness),
 * frame size, video standard, several image controls each paired with an Auto flag, crossbar,
 * device path, IP camera name and URL, and a DirectShow capture switch. Default values come from
 * the resto.db annotations on the fields, not from code. The only constructor takes no arguments,
 * is protected and is flagged publicInSharp. equals and hashCode both cover every one of the 24
 * declared fields together with the superclass state, so a new field must be added to both to keep
 * them consistent.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.DefaultString;

@DataClass
public class VideoDriverSettings extends DeviceSettings {
    @DefaultNumber(8082)
    int portNumber;

    @DefaultNumber(131072)
    int bitrate;

    @DefaultNumber(15)
    int fps;

    @DefaultNumber(100)
    int sharpness;

    @DefaultNumber(0)
    int width;

    @DefaultNumber(0)
    int height;

    @DefaultString("None")
    String standard;

    @DefaultNumber(0)
    int brightness;

    @DefaultBool(true)
    boolean brightnessAuto;

    @DefaultNumber(5000)
    int contrast;

    @DefaultBool(true)
    boolean contrastAuto;

    @DefaultNumber(300)
    int gamma;

    @DefaultBool(true)
    boolean gammaAuto;

    /**
     * Unlike the other image controls, hue carries no default annotation.
     */
    int hue;

    @DefaultBool(true)
    boolean hueAuto;

    @DefaultNumber(5000)
    int saturation;

    @DefaultBool(true)
    boolean saturationAuto;

    @DefaultNumber(0)
    int colorEnable;

    @DefaultBool(true)
    boolean colorEnableAuto;

    // умолчания не назначаем.
    String devicePath;

    @DefaultString("composite")
    String crossbar;

    String ipCameraURL;
    String ipCameraName;

    @DefaultBool(false)
    boolean useDirectShowToCapture;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected VideoDriverSettings() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        VideoDriverSettings that = (VideoDriverSettings) o;
        // The primitive fields are compared with ==, then the five String fields with
        // Objects.equals, so a null value matches only null.
        return portNumber == that.portNumber &&
               bitrate == that.bitrate &&
               fps == that.fps &&
               sharpness == that.sharpness &&
               width == that.width &&
               height == that.height &&
               brightness == that.brightness &&
               brightnessAuto == that.brightnessAuto &&
               contrast == that.contrast &&
               contrastAuto == that.contrastAuto &&
               gamma == that.gamma &&
               gammaAuto == that.gammaAuto &&
               hue == that.hue &&
               hueAuto == that.hueAuto &&
               saturation == that.saturation &&
               saturationAuto == that.saturationAuto &&
               colorEnable == that.colorEnable &&
               colorEnableAuto == that.colorEnableAuto &&
               useDirectShowToCapture == that.useDirectShowToCapture &&
               Objects.equals(standard, that.standard) &&
               Objects.equals(devicePath, that.devicePath) &&
               Objects.equals(crossbar, that.crossbar) &&
               Objects.equals(ipCameraURL, that.ipCameraURL) &&
               Objects.equals(ipCameraName, that.ipCameraName);
    }

    @Override
    public int hashCode() {
        // The field order here differs from equals, but the set of fields is the same, which is
        // all that matters for consistency.
        return Objects.hash(super.hashCode(), portNumber, bitrate, fps, sharpness, width, height, standard,
            brightness, brightnessAuto, contrast, contrastAuto, gamma, gammaAuto, hue, hueAuto, saturation, saturationAuto,
            colorEnable, colorEnableAuto, devicePath, crossbar, ipCameraURL, ipCameraName, useDirectShowToCapture);
    }
}
