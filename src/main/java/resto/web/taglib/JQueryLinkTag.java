/*
 * Writes the jQuery UI stylesheet and three scripts into the page, with jQuery and jQuery UI taken
 * from the context path's /jquery folder; any tag body is skipped.
 */
package resto.web.taglib;

import org.springframework.web.servlet.tags.HtmlEscapingAwareTag;

public class JQueryLinkTag extends HtmlEscapingAwareTag {

    @Override
    protected int doStartTagInternal() throws Exception {
        String contextPath = getRequestContext().getContextPath();
        final String jqueryPath = contextPath + "/jquery";
        pageContext.getOut().write("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + jqueryPath + "/ui.css\">");
        // jquery.js loads before jquery-ui.js, which builds on it.
        pageContext.getOut().write("<script src=\"" + jqueryPath + "/jquery.js\"></script>");
        pageContext.getOut().write("<script src=\"" + jqueryPath + "/jquery-ui.js\"></script>");
        pageContext.getOut().write("<script src=\"" + contextPath + "/js/common.js\"></script>");
        return SKIP_BODY;
    }
}
