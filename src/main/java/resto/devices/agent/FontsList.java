/*
 * Result that carries a list of font names, stored and returned as the same list reference that
 * was set.
 */
package resto.devices.agent;

import java.util.List;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;

/**
 * Returns fontsList
 */
@DataClass
public class FontsList extends AgentOkResult
{
	@NotNull
	private List<String> fonts;

	public List<String> getFontsList() {
		return fonts;
	}

	public void setFontsList(List<String> fontsList)
	{
		this.fonts = fontsList;
	}
}
