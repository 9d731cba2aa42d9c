package resto.front.card_processing;

import resto.caller.Arg;
import resto.db.DataClass;

/**
 * Raw magnetic stripe data; every track and the secret are optional and may arrive as null.
 */
@DataClass
public class MagnetTrackData
{
    private String track1;
    private String track2;
    private String track3;
    private String secret;

    /**
     * No-argument constructor for the data-class framework; it leaves every field null.
     */
    protected MagnetTrackData() {}

    public MagnetTrackData( @Arg( value = "track1", req = false ) String track1,
                            @Arg( value = "track2", req = false ) String track2,
                            @Arg( value = "track3", req = false ) String track3,
                            @Arg( value = "secret", req = false ) String secret )
    {
        this.track1 = track1;
        this.track2 = track2;
        this.track3 = track3;
        this.secret = secret;
    }

    /**
     * @return Track1. May be empty or null.
     */
    public String getTrack1()
    {
        return track1;
    }

    /**
     * @return Track2. May be empty or null.
     */
    public String getTrack2()
    {
        return track2;
    }

    /**
     * @return Track3. May be empty or null.
     */
    public String getTrack3()
    {
        return track3;
    }

    /**
     * @return Secret data. May be empty or null.
     */
    public String getSecret()
    {
        return secret;
    }
}
