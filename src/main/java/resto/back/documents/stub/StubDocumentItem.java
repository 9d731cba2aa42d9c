/*
 * Item base in which every DocumentItem method throws UnsupportedOperationException, so any
 * subclass that is actually asked for an id, position or validation has to override that method.
 */
package resto.back.documents.stub;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentItem;
import resto.db.DataClass;
import resto.db.Guid;
import resto.validate.SimpleValidationInfo;

@DataClass
public abstract class StubDocumentItem implements DocumentItem
{
    @Override
    public Guid getId()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getNum()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setNum( int num )
	{
        throw new UnsupportedOperationException();
	}

    @Override
    public void validateBeforeProcessing( @NotNull SimpleValidationInfo validationInfo )
    {
        throw new UnsupportedOperationException();
    }
}
