/*
 * Holds an immutable set of class descriptions for one replication direction, and rejects at
 * construction any collection in which two descriptions share a replicated class name. The
 * no-argument constructor gives an empty set. The other constructor counts the names first and
 * copies only after the check passes, so a rejected collection never yields an object.
 */
package resto.replication;

import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multiset;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import resto.utils.Exceptions;

/**
 * Метаданные для репликации, описываемые такими классами как {@link ClassDescription}.
 */
public class ReplicationMetadata {

    private final ImmutableSet<ClassDescription> classes;

// ------------------------------------------------------------------------------------------------------------------------ //

    public ReplicationMetadata() {
        classes = ImmutableSet.of();
    }

    public ReplicationMetadata(Collection<ClassDescription> classes) {
        // Counts each replicated class name; for names A, B, A the multiset holds A twice and B
        // once.
        ImmutableMultiset<String> classNameCount = ImmutableMultiset.copyOf(classes.stream()
            .map(ClassDescription::getReplicatedClassName)
            .collect(Collectors.toList())
        );

        // Keeps every name counted more than once, so the exception lists all duplicates together,
        // not just the first.
        Set<String> duplicatedClassNames = classNameCount.entrySet().stream()
            .filter(entry -> entry.getCount() > 1)
            .map(Multiset.Entry::getElement)
            .collect(Collectors.toSet());

        if (!duplicatedClassNames.isEmpty()) {
            throw Exceptions.illegalArgument("Classes collection must not contain elements with same replicatedClassName. " +
                "Duplicated classes: %s", duplicatedClassNames);
        }

        // The copy keeps the collection's iteration order, which is the order getClasses later
        // reports.
        this.classes = ImmutableSet.copyOf(classes);
    }

// ------------------------------------------------------------------------------------------------------------------------ //

    public ImmutableSet<ClassDescription> getClasses() {
        return classes;
    }

}
