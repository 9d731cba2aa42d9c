package resto.devices.agent;

import resto.db.DataClass;

/**
 * Describes an error occurred while using the Agent.
 */

@DataClass
public class ErrorResponse extends ServerResponse
{
	protected String message;

	/**
	 * Always marks the response as failed; a null message is stored as it is.
	 */
	public ErrorResponse(String message) 
	{
		this.message = message;
		success = false;
	}
	
	protected ErrorResponse() {}
}
