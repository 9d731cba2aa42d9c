/*
 * Emits the page's shared head markup in one fixed sequence: a LESS stylesheet link, two favicon
 * links, then the less.js script. Any tag body is skipped.
 */
package resto.web.taglib;

import org.springframework.web.servlet.tags.HtmlEscapingAwareTag;

public class CommonHeadersTag extends HtmlEscapingAwareTag {

    @Override
    protected int doStartTagInternal() throws Exception {
        final String contextPath = getRequestContext().getContextPath();
        pageContext.getOut().write("<link rel=\"stylesheet/less\" type=\"text/css\" href=\"" + contextPath + "/css/common.less\">");
        pageContext.getOut().write(
                "<link rel=\"shortcut icon\" href=\"" + pageContext.getServletContext().getContextPath() +
                        "/images/favicon.ico\" />\n"
        );
        pageContext.getOut().write(
                "<link rel=\"icon\" href=\"" + pageContext.getServletContext().getContextPath() +
                        "/images/favicon.ico\" type=\"image/x-icon\" />"
        );
        // The script comes after the stylesheet/less link so that link is already in the page when
        // less.js runs.
        pageContext.getOut().write("<script src=\"" + contextPath + "/js/less-1.2.1.min.js\"></script>");
        return SKIP_BODY;
    }
}
