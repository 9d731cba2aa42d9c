/*
 * Holds the capture and connection settings of an IP camera: frame size, camera number, frame
 * rate, compression, stream choice, address, driver and model names, login data and extra settings
 * text. Equality and hashing cover every one of its sixteen fields plus the shared ones, so any
 * changed value makes two settings objects differ.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;

/**
 * Camera static settings
 * 
 */
@DataClass
public class IPCameraSettings extends DeviceSettings
{
	@DefaultNumber( 0 )
	private int width;

	@DefaultNumber( 0 )
	private int height;

	@DefaultNumber( 0 )
	private int cameraNo;

	/**
	 * The annotated numbers are not Java initializers, so the no-arg constructor by itself leaves
	 * fps at 0 and compression at 0.
	 */
	@DefaultNumber( 10 )
	private int fps;

	@DefaultNumber( 70 )
	private int compression;

	@DefaultBool( true )
	private boolean bShowInfo;

	/**
	 * 0 - Main stream, 1 - Sub stream
	 */
	@DefaultNumber( 0 )
	private int streamType;

	private String cameraIP;

	private String driverName;

	private String modelName;

	private String xmlExtraSettings;

	private String login;

	private String password;
	
	/**
	 * Boxed, so it can be null; Objects.equals treats two nulls as equal and a null as unequal to
	 * either flag.
	 */
	private Boolean bWriteAudio;

	@DefaultNull
	private String externalCameraURL;

	@DefaultNull
	private String xmlExtraSettingsType;

	@ConstructorWithoutArgs( publicInSharp = true )
	protected IPCameraSettings()
	{
	}

	@Override
	public boolean equals( Object o )
	{
		if( this == o )
			return true;
		if( o == null || getClass() != o.getClass() )
			return false;
		if( !super.equals( o ) )
			return false;
		IPCameraSettings that = ( IPCameraSettings )o;
		return width == that.width && height == that.height && cameraNo == that.cameraNo && fps == that.fps && compression == that.compression && bShowInfo == that.bShowInfo && streamType == that.streamType && Objects.equals( cameraIP, that.cameraIP ) && Objects.equals( driverName, that.driverName ) && Objects.equals( modelName, that.modelName ) && Objects.equals( xmlExtraSettings, that.xmlExtraSettings ) && Objects.equals( login, that.login ) && Objects.equals( password, that.password ) && Objects.equals( bWriteAudio, that.bWriteAudio ) && Objects.equals( externalCameraURL, that.externalCameraURL ) && Objects.equals( xmlExtraSettingsType, that.xmlExtraSettingsType );
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( super.hashCode(), width, height, cameraNo, fps, compression, bShowInfo, streamType, cameraIP, driverName, modelName, xmlExtraSettings, login, password, bWriteAudio, externalCameraURL, xmlExtraSettingsType );
	}
}
