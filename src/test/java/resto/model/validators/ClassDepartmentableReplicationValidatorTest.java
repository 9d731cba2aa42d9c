package resto.model.validators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.config.Group;
import resto.config.RestaurantSection;
import resto.model.ClassInfo;
import resto.model.ModelConverter;
import resto.model.ValidationInfo;
import resto.model.compare.ClassChangeInfo;

/** Ссылки реплицируемых классов на классы, фильтруемые по подразделению. */
public class ClassDepartmentableReplicationValidatorTest {

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
    }

    private static ValidationInfo validate(Class<?> cls) {
        ClassInfo info = ModelConverter.createModel(Collections.singletonList(cls)).getClasses().get(0);
        return new ClassDepartmentableReplicationValidator().validate(new ClassChangeInfo(null, info));
    }

    /** The model names classes without package: a section's link to its group is reported, the group itself may link anywhere. */
    @Test
    public void reportsLinkOfUnfilteredClassOnly() {
        assertTrue(validate(Group.class).isValid());
        ValidationInfo section = validate(RestaurantSection.class);
        assertFalse(section.isValid());
        assertTrue(section.getMessage(), section.getMessage().contains("Group"));
    }
}
