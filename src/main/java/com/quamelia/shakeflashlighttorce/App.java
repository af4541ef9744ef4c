/*
 * Sets up the application process and the dependency container that other code resolves objects
 * from. onCreate stores the instance, runs AppInitializer, builds the container from a single
 * module, and then starts Firebase and remote config, in that order. The container holds five
 * event broadcast channels and a ProductsManager that are created when it is built, a Picasso
 * object created on first lookup, and an AesEncryptor made fresh for every lookup. Other code
 * reaches the running app through Companion.getInstance(), which returns null until onCreate has
 * run.
 */
package com.quamelia.shakeflashlighttorce;

import androidx.multidex.MultiDexApplication;

import com.quamelia.shakeflashlighttorce.billing.ProductsManager;
import com.quamelia.shakeflashlighttorce.core.AppInitializer;
import com.quamelia.shakeflashlighttorce.crypto.AesEncryptor;
import com.quamelia.shakeflashlighttorce.models.AdvSettingsPurchasedEvent;
import com.quamelia.shakeflashlighttorce.models.AutoDisableTorchEvent;
import com.quamelia.shakeflashlighttorce.models.BillingFinishedEvent;
import com.quamelia.shakeflashlighttorce.models.OnActivityResultData;
import com.quamelia.shakeflashlighttorce.models.RefreshBillingEvent;
import com.quamelia.shakeflashlighttorce.remoteconfig.RemoteConfigManager;

import com.squareup.picasso.Picasso;

import kotlin.Unit;

import org.kodein.di.Kodein;
import org.kodein.di.KodeinAware;
import org.kodein.di.KodeinContext;
import org.kodein.di.KodeinTrigger;
import org.kodein.di.TypeReference;
import org.kodein.di.TypesKt;
import org.kodein.di.bindings.EagerSingleton;
import org.kodein.di.bindings.Provider;
import org.kodein.di.bindings.Singleton;

import kotlinx.coroutines.channels.BroadcastChannel;
import kotlinx.coroutines.channels.BroadcastChannelKt;

/**
 * Application entry point that owns the app-wide dependency container, which is built in onCreate
 * and exposed through getKodein().
 */
public final class App extends MultiDexApplication implements KodeinAware {
    /**
     * Stays null until initKodein runs in onCreate, so getKodein() returns null if it is called before
     * then.
     */
    public Kodein kodein;
    /**
     * Static holder that exposes the instance accessor and the two decoded strings without needing
     * an App reference.
     */
    public static final App.Companion Companion = new App.Companion();
    /**
     * Written once in onCreate, so any read before the system calls onCreate sees null.
     */
    private static App instance = null;
    
    public App() {
        super();
    }
    
    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public Kodein getKodein() {
        return kodein;
    }
    
    public void setKodein(@org.jetbrains.annotations.NotNull()
    Kodein kodein) {
        this.kodein = kodein;
    }
    
    /**
     * Every call builds a new module object. It binds the event channels, a ProductsManager, Picasso
     * and AesEncryptor.
     */
    public final Kodein.Module getBaseAppModule() {
        // Silent override is off, so binding one of these types twice in this module raises an
        // error when the container is built.
        return new Kodein.Module("baseAppModule", false, "", builder -> {
            // Broadcast channels that carry app-wide events, each with a capacity of one
            builder.Bind(TypesKt.TT(new TypeReference<BroadcastChannel<OnActivityResultData>>() {}), null, null)
                    .with(new EagerSingleton<>(builder.getContainerBuilder(),
                            TypesKt.TT(new TypeReference<BroadcastChannel<OnActivityResultData>>() {}),
                            receiver -> BroadcastChannelKt.BroadcastChannel(1)));
            // Each binding is keyed by the full generic type that TypeReference captures, so a
            // lookup for BroadcastChannel<BillingFinishedEvent> gets only this channel and never
            // the one for another event type.
            builder.Bind(TypesKt.TT(new TypeReference<BroadcastChannel<BillingFinishedEvent>>() {}), null, null)
                    .with(new EagerSingleton<>(builder.getContainerBuilder(),
                            TypesKt.TT(new TypeReference<BroadcastChannel<BillingFinishedEvent>>() {}),
                            receiver -> BroadcastChannelKt.BroadcastChannel(1)));
            builder.Bind(TypesKt.TT(new TypeReference<BroadcastChannel<RefreshBillingEvent>>() {}), null, null)
                    .with(new EagerSingleton<>(builder.getContainerBuilder(),
                            TypesKt.TT(new TypeReference<BroadcastChannel<RefreshBillingEvent>>() {}),
                            receiver -> BroadcastChannelKt.BroadcastChannel(1)));
            builder.Bind(TypesKt.TT(new TypeReference<BroadcastChannel<AdvSettingsPurchasedEvent>>() {}), null, null)
                    .with(new EagerSingleton<>(builder.getContainerBuilder(),
                            TypesKt.TT(new TypeReference<BroadcastChannel<AdvSettingsPurchasedEvent>>() {}),
                            receiver -> BroadcastChannelKt.BroadcastChannel(1)));
            builder.Bind(TypesKt.TT(new TypeReference<BroadcastChannel<AutoDisableTorchEvent>>() {}), null, null)
                    .with(new EagerSingleton<>(builder.getContainerBuilder(),
                            TypesKt.TT(new TypeReference<BroadcastChannel<AutoDisableTorchEvent>>() {}),
                            receiver -> BroadcastChannelKt.BroadcastChannel(1)));
            // One ProductsManager is constructed when the container is built, the same way the
            // channels above are.
            builder.Bind(TypesKt.TT(new TypeReference<ProductsManager>() {}), null, null)
                    .with(new EagerSingleton<>(builder.getContainerBuilder(),
                            TypesKt.TT(new TypeReference<ProductsManager>() {}),
                            receiver -> new ProductsManager()));
            // Unlike the eager bindings, this one builds Picasso on its first lookup and then
            // returns that same object; the lambda captures this App, so Picasso is created with
            // the application as its context.
            builder.Bind(TypesKt.TT(new TypeReference<Picasso>() {}), null, null)
                    .with(new Singleton<>(builder.getScope(), builder.getContextType(),
                            TypesKt.TT(new TypeReference<Picasso>() {}), null, true,
                            receiver -> Picasso.with(this)));
            // A new instance is created for every request
            builder.Bind(TypesKt.TT(new TypeReference<AesEncryptor>() {}), null, null)
                    .with(new Provider<>(builder.getContextType(), TypesKt.TT(new TypeReference<AesEncryptor>() {}),
                            receiver -> new AesEncryptor()));
            // Module and container builders are Kotlin lambdas that must return Unit.
            return Unit.INSTANCE;
        });
    }
    
    @java.lang.Override()
    public void onCreate() {
        super.onCreate();
        // Set before anything else runs, so AppInitializer and all later code can already reach
        // the app through Companion.getInstance().
        instance = this;
        AppInitializer.INSTANCE.init(this);
        // The container is built after AppInitializer, so anything that AppInitializer.init
        // reaches cannot resolve bindings through getKodein().
        initKodein();
        // Placed ahead of RemoteConfigManager.init so that any Firebase use inside that init finds
        // the default Firebase app already set up.
        initFirebase();
        initRemoteConfig();
    }
    
    private final void initFirebase() {
        com.google.firebase.FirebaseApp.initializeApp(this);
    }
    
    private final void initKodein() {
        // Silent override is off for the container as well; its result replaces the field, so
        // calling this a second time would leave earlier holders of the old container with
        // separate singletons.
        setKodein(Kodein.Companion.invoke(false, builder -> {
            // importOnce skips a module whose name has already been imported into this builder;
            // getBaseAppModule returns a new object on every call, so the name is what prevents a
            // double import.
            builder.importOnce(getBaseAppModule(), false);
            return Unit.INSTANCE;
        }));
    }
    
    private final void initRemoteConfig() {
        RemoteConfigManager.INSTANCE.init();
    }
    
    @java.lang.Override()
    public KodeinTrigger getKodeinTrigger() {
        // Uses the interface defaults, so no trigger is set and bindings resolve as soon as they
        // are requested.
        return KodeinAware.DefaultImpls.getKodeinTrigger(this);
    }
    
    @java.lang.Override()
    public KodeinContext<?> getKodeinContext() {
        // The default context is the global one, so bindings here are not tied to any particular
        // receiver object.
        return KodeinAware.DefaultImpls.getKodeinContext(this);
    }
    
    public static final class Companion {
        
        private Companion() {
            super();
        }
        
        @org.jetbrains.annotations.NotNull()
        public final java.lang.String decodeTag() {
            // Builds the string from a fixed byte array read as UTF-8; each call creates a new
            // String.
            byte[] bytes = {99, 113, 106};
            return new String(bytes, kotlin.text.Charsets.UTF_8);
        }
        
        @org.jetbrains.annotations.NotNull()
        private final java.lang.String decodeLabel() {
            // Decoded the same way as decodeTag, from its own fixed byte array.
            byte[] bytes = {116, 116, 120, (byte) 90, 117, 119, 84};
            return new String(bytes, kotlin.text.Charsets.UTF_8);
        }
        
        @org.jetbrains.annotations.NotNull()
        public final java.lang.String getLabel() {
            // Public entry to the private decoder, so callers get the decoded string but cannot
            // reach the byte array.
            return decodeLabel();
        }
        
        public final App getInstance() {
            // Returns null until onCreate has run, so callers must not depend on it during early
            // startup.
            return instance;
        }
    }
}
