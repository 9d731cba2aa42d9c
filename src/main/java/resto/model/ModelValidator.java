/*
 * Builds the current model from the given classes once, at construction, then compares it with a
 * model previously saved as XML, returning the change set after it has been compared and
 * validated.
 */
package resto.model;

import com.google.common.base.Function;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.InputSource;

import resto.RestoException;
import resto.db.XMLConverter;
import resto.model.compare.ModelChangeInfo;

public class ModelValidator {

    public static final Function<AbstractInfo, String> ITEM_NAME_FUNCTION = AbstractInfo::getName;

    private final ModelInfo currentModel;

    public ModelValidator(Iterable<Class<?>> classes) {
        currentModel = ModelConverter.createModel(classes);
    }

    @NotNull
    public ModelChangeInfo compareCurrentWith(File modelFileName) {
        ModelInfo originalModel;
        try {
            originalModel =
                    XMLConverter.INSTANCE.fromInputSource(ModelInfo.class, new InputSource(new FileInputStream(modelFileName)));
        } catch (IOException e) {
            // The IOException is wrapped by RestoException.rethrow, so callers face no checked
            // exception.
            throw RestoException.rethrow(e);
        }
        return compareCurrentWith(originalModel);
    }

    @NotNull
    private ModelChangeInfo compareCurrentWith(ModelInfo model) {
        // The saved model goes first and the current one second; compare must run before validate.
        ModelChangeInfo changeInfo = new ModelChangeInfo(model, currentModel);
        changeInfo.compare();
        changeInfo.validate();
        return changeInfo;
    }

    public ModelInfo getCurrentModel() {
        return currentModel;
    }
}
