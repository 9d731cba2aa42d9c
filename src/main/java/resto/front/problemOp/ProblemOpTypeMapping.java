/*
 * Maps ProblemOpType values to database strings through EnumStringMapping, with stored values
 * limited to 30 characters.
 */
package resto.front.problemOp;

import resto.db.hibernate.type.EnumStringMapping;

public class ProblemOpTypeMapping extends EnumStringMapping<ProblemOpType>{
    public static final int MAX_LENGTH = 30;
    /**
     * Holds this class's fully qualified name as a string constant.
     */
    public static final String TYPE = "resto.front.problemOp.ProblemOpTypeMapping";

    public ProblemOpTypeMapping() {
        super(ProblemOpType.class, MAX_LENGTH);
    }
}
