/*
 * Injection factory for Scheduler. It keeps one provider for each of the seven constructor
 * arguments. On each get it draws a value from every provider in parameter order and hands them to
 * newInstance, which builds a new Scheduler. create and the constructor take the same providers in
 * the same order, and newInstance skips the providers when values are already at hand.
 */
package scheduling;

import config.Config;
import inject.Factory;
import store.Store;
import work.Worker;
import time.Clock;
import android.content.Context;
import java.util.concurrent.Executor;
import javax.inject.Provider;

public final class SchedulerFactory implements Factory<Scheduler>
{
    private final Provider<Context> contextProvider;
    private final Provider<Config> configProvider;
    private final Provider<Store> dataStoreProvider;
    private final Provider<JobDispatcher> jobDispatcherProvider;
    private final Provider<Executor> clockRunnerProvider;
    /**
     * Holds the Worker provider that the constructor receives as workRunnerProvider.
     */
    private final Provider<Worker> calculatorProvider;
    /**
     * Holds the Clock provider that is passed as newInstance's logger argument.
     */
    private final Provider<Clock> loggerProvider;

    public SchedulerFactory(
      Provider<Context> contextProvider,
      Provider<Config> configProvider,
      Provider<Store> dataStoreProvider,
      Provider<JobDispatcher> jobDispatcherProvider,
      Provider<Executor> clockRunnerProvider,
      Provider<Worker> workRunnerProvider,
      Provider<Clock> loggerProvider)
    {
        this.contextProvider = contextProvider;
        this.configProvider = configProvider;
        this.dataStoreProvider = dataStoreProvider;
        this.jobDispatcherProvider = jobDispatcherProvider;
        this.clockRunnerProvider = clockRunnerProvider;
        this.calculatorProvider = workRunnerProvider;
        this.loggerProvider = loggerProvider;
    }

    public static SchedulerFactory create(
        Provider<Context> contextProvider,
        Provider<Config> configProvider,
        Provider<Store> dataStoreProvider,
        Provider<JobDispatcher> jobDispatcherProvider,
        Provider<Executor> clockRunnerProvider,
        Provider<Worker> workRunnerProvider,
        Provider<Clock> loggerProvider)
    {
        return
            new SchedulerFactory(
                contextProvider,
                configProvider,
                dataStoreProvider,
                jobDispatcherProvider,
                clockRunnerProvider,
                workRunnerProvider,
                loggerProvider);
    }

    /**
     * Passes its seven arguments straight to the Scheduler constructor in the same order.
     */
    public static Scheduler newInstance(Context context, Config config, Store dataStore, JobDispatcher jobDispatcher, Executor clockRunner, Worker workRunner, Clock logger)
    {
        return new Scheduler(context, config, dataStore, jobDispatcher, clockRunner, workRunner, logger);
    }

    @Override
    public Scheduler get()
    {
        // Arguments are evaluated left to right, so the providers are called in field order. The
        // worker from calculatorProvider goes into the workRunner slot, and the clock from
        // loggerProvider goes into the logger slot.
        return newInstance(
            contextProvider.get(), 
            configProvider.get(), 
            dataStoreProvider.get(), 
            jobDispatcherProvider.get(), 
            clockRunnerProvider.get(), 
            calculatorProvider.get(), 
            loggerProvider.get());
    }
}
