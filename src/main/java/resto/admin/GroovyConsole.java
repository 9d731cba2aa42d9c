/*
 * Opens an interactive Groovy console whose script variables come from a caller-supplied
 * name-to-object map. launch hands startConsoleInCurrentThread to a thread from the shared factory
 * and returns at once; that thread builds a Binding from the map and runs the console, logging any
 * exception it throws.
 */
package resto.admin;

import groovy.lang.Binding;
import groovy.ui.Console;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.NamedThreadFactory;
import resto.utils.exceptions.StacktraceWrapperException;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

public class GroovyConsole {
	private static final RestoLogger LOG = RestoLogger.getLogger();
	private static final NamedThreadFactory NAMED_THREAD_FACTORY = NamedThreadFactory.multiDaemon("GroovyConsole");

	@NotNull
	private final Map<String,Object> bindings;

	// сбрасывает StacktraceWrapper в MdcUtils
	static {
		ReflectionUtil.callStaticMethodByReflection(MdcUtils.class, "putStacktraceWrapper", (StacktraceWrapperException) null);
		MdcUtils.putStacktraceWrapper(null);
	}

	public GroovyConsole(@NotNull Map<String, Object> bindings) {
		// The map is kept by reference, not copied, so entries the caller adds before launch reach
		// the console.
		this.bindings = bindings;
	}

	public Binding createBinding() {
		// Each call copies the map entries as they are at that moment, so later map changes do not
		// reach an existing Binding.
		final Binding binding = new Binding();
		for (Map.Entry<String, Object> nextBinding : bindings.entrySet()) {
			binding.setVariable(nextBinding.getKey(), nextBinding.getValue());
		}
		return binding;
	}

	public void launch() {
		final Thread thread = NAMED_THREAD_FACTORY.newThread(this::startConsoleInCurrentThread);
		thread.start();
	}

	private void startConsoleInCurrentThread() {
		try {
			new Console(createBinding()).run();
		} catch (Exception e) {
			// Exceptions are logged here because nothing else on this thread catches them.
			LOG.error.format(e, "Error in Groovy console");
		}
	}
}
