package events

import org.greenrobot.eventbus.EventBus

/**
 * Implemented by the screens and the BLE service that receive events through @Subscribe methods.
 * Both calls may be repeated: a subscriber already registered (or not registered) is left as it
 * is, because EventBus itself throws on a second register.
 */
interface EventRegistrable {

    fun registerEventBus(bus: EventBus) {
        if (!bus.isRegistered(this)) bus.register(this)
    }

    fun unregisterEventBus(bus: EventBus) {
        if (bus.isRegistered(this)) bus.unregister(this)
    }
}
