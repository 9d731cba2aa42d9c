package resto.core;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Источник сервисов на основе контекста Spring.
 */
public class SpringServiceLocator implements ServiceLocator {

    @NotNull
    private final ApplicationContext context;

    public SpringServiceLocator(@NotNull ApplicationContext context) {
        this.context = context;
    }

    @NotNull
    @Override
    public <T> T getService(@NotNull Class<T> type) {
        return context.getBean(type);
    }

    @NotNull
    @Override
    public <T> T getService(@NotNull Class<T> type, @NotNull String name) {
        return context.getBean(name, type);
    }

    @Nullable
    @Override
    public <T> T tryGetService(@NotNull Class<T> type) {
        try {
            return context.getBean(type);
        } catch (NoSuchBeanDefinitionException e) {
            return null;
        }
    }

    @NotNull
    @Override
    public <T> Map<String, T> getServices(@NotNull Class<T> type) {
        return context.getBeansOfType(type);
    }

    @Override
    public void shutdown() {
        if (context instanceof ConfigurableApplicationContext) {
            ((ConfigurableApplicationContext) context).close();
        }
    }
}
