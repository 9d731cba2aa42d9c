/*
 * Wraps the tag body in a logo block: the start tag opens a div holding the logo image, the body
 * renders directly inside it, and doAfterBody closes the div.
 */
package resto.web.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.springframework.web.servlet.tags.EscapeBodyTag;

import resto.RestoException;
import resto.brand.out.BrandInfo;

public class LogoTag extends EscapeBodyTag {

    @Override
    protected int doStartTagInternal() {
        try {
            pageContext.getOut().write("<div id=\"Logo\" class=\"ContentBlock\">\n" +
                    "<img id=\"Logo\" src=\"" + pageContext.getServletContext().getContextPath() + "/images/logo.png\" " +
                    "alt=\"" + BrandInfo.BRAND + "\">"
            );
        } catch (IOException e) {
            // This method declares no checked exception, so I/O failures go through
            // RestoException.rethrow.
            throw RestoException.rethrow(e);
        }
        return EVAL_BODY_INCLUDE;
    }

    public int doAfterBody() throws JspException {
        try {
            pageContext.getOut().write("</div>");
        } catch (IOException e) {
            throw RestoException.rethrow(e);
        }
        // SKIP_BODY ends the body after one pass, so the div closes once.
        return SKIP_BODY;
    }
}
