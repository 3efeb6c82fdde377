/*
 * Injection factory for DispatchTask. It holds a provider for each of the four collaborators. Each
 * get call draws one value from each provider, left to right, and passes them to newInstance, so
 * every call builds a new task. newInstance skips the providers and takes ready-made values.
 */
package scheduling;

import inject.Factory;
import store.Store;
import work.Worker;
import java.util.concurrent.Executor;
import javax.inject.Provider;

public final class DispatchTaskFactory implements Factory<DispatchTask>
{
    private final Provider<Executor> clockRunnerProvider;
    private final Provider<Store> dataStoreProvider;
    private final Provider<JobDispatcher> jobDispatcherProvider;
    private final Provider<Worker> workRunnerProvider;

    public DispatchTaskFactory(Provider<Executor> clockRunnerProvider, Provider<Store> dataStoreProvider, Provider<JobDispatcher> jobDispatcherProvider, Provider<Worker> workRunnerProvider)
    {
        this.clockRunnerProvider = clockRunnerProvider;
        this.dataStoreProvider = dataStoreProvider;
        this.jobDispatcherProvider = jobDispatcherProvider;
        this.workRunnerProvider = workRunnerProvider;
    }

    /**
     * Same as calling the constructor; it gives a static entry point with the same four providers.
     */
    public static DispatchTaskFactory create(Provider<Executor> clockRunnerProvider, Provider<Store> dataStoreProvider, Provider<JobDispatcher> jobDispatcherProvider, Provider<Worker> workRunnerProvider)
    {
        return new DispatchTaskFactory(clockRunnerProvider, dataStoreProvider, jobDispatcherProvider, workRunnerProvider);
    }

    /**
     * Exists because the DispatchTask constructor is package-private; the arguments go through
     * unchanged and in the same order.
     */
    public static DispatchTask newInstance(Executor clockRunner, Store dataStore, JobDispatcher jobDispatcher, Worker workRunner)
    {
        return new DispatchTask(clockRunner, dataStore, jobDispatcher, workRunner);
    }

    @Override
    public DispatchTask get()
    {
        // The providers are called on every get, so how often their values are shared depends on
        // them and not on this factory.
        return newInstance(clockRunnerProvider.get(), dataStoreProvider.get(), jobDispatcherProvider.get(), workRunnerProvider.get());
    }
}
