/*
 * Base for documents that act as a number holder: adding items has no effect, the item list is
 * always empty, and the persistence operations merge, mergeSaveOrUpdate and delete do nothing. The
 * constructor gives each instance a fresh id, the current time as incoming date and an empty
 * number. saveNumber is the one path that touches shared state: it books the document number in
 * DocumentNumberManager once a number has been set.
 */
package resto.back.documents.stub;

import com.google.common.base.Strings;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.collect.CollectionsUtil;

@DataClass
public abstract class StubDocument extends AbstractDocument
{
	/**
	 * Stays null until setDepartments is called, so getDepartments can return null.
	 */
	protected Set< DepartmentEntity > departments = null;

    /**
     * Because the number starts empty, saveNumber does nothing until a real number is assigned.
     */
    protected StubDocument()
    {
        dateIncoming = new Date();
        setId( Guid.next() );
        documentNumber = "";
    }

    public void addItem( @NotNull StubDocumentItem item )
    {}

    @Override
    public List< StubDocumentItem > getModifiableItems()
    {
        return Collections.emptyList();
    }

    @Override
    public @Nullable Set< DepartmentEntity > getDepartments()
    {
        return departments;
    }

    public void setDepartments( Collection< DepartmentEntity > departments )
    {
        this.departments = CollectionsUtil.toSet( departments );
    }

    @Override
    public void mergeSaveOrUpdate()
    {}

    @Override
    public void merge()
    {}

    @Override
    public void delete()
    {}

    /**
     * Registers only when all three checks pass: the status is not DELETED, the number is
     * non-empty, and the number is not already used for this document type and year. A number that
     * is already taken is silently left alone.
     */
    public void saveNumber()
    {
        if ( getStatus() != DocumentStatus.DELETED ) {
            if ( !Strings.isNullOrEmpty( getDocumentNumber() ) ) {
                DocumentNumberManager numberManager = RestoServiceLocator.get( DocumentNumberManager.class );
                if ( !numberManager.isUsed( getType(), DocumentNumberManager.documentYear( this ), getDocumentNumber() ) )
                    numberManager.registerStubDocument( this );
            }
        }
    }

    @SuppressWarnings( "RefusedBequest" )
    @Override
    public void addItem( @NotNull DocumentItem item )
    {
        // Casting means a DocumentItem that is not a StubDocumentItem throws ClassCastException
        // before the empty overload is reached.
        addItem( ( StubDocumentItem ) item );
    }
}
