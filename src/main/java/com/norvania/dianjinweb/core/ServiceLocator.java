package com.norvania.dianjinweb.core;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 用于Dependency Injection
 *
 */
public class ServiceLocator {

    /**
     * One instance per service class, keyed by class name.
     */
    private static ConcurrentHashMap<String, BaseService> services = new ConcurrentHashMap<String, BaseService>();

    public static SdkCore getSdkCore() {
        return (SdkCore) getOrCreate(SdkCore.class);
    }

    public static SessionManager getSessionManager() {
        return (SessionManager) getOrCreate(SessionManager.class);
    }

    public static UserAppReporter getUserAppReporter() {
        return (UserAppReporter) getOrCreate(UserAppReporter.class);
    }

    public static AdService getAdService() {
        return (AdService) getOrCreate(AdService.class);
    }

    public static InitService getInitService() {
        return (InitService) getOrCreate(InitService.class);
    }

    public static RewardService getRewardService() {
        return (RewardService) getOrCreate(RewardService.class);
    }

    /**
     * Double-checked lazy creation: the lock is taken only when the map lacks the class, and the
     * second lookup inside the lock keeps two threads from both creating an instance. Creation
     * calls the no-argument constructor by reflection. If that fails, the error is printed, null
     * is returned and the next call tries again.
     */
    private static BaseService getOrCreate(Class<? extends BaseService> clazz) {
        String name = clazz.getName();
        BaseService service = null;
        if ((service = services.get(name)) == null) {
            synchronized (services) {
                if ((service = services.get(name)) == null) {
                    try {
                        service = clazz.newInstance();
                        services.put(name, service);
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return service;
    }
}
