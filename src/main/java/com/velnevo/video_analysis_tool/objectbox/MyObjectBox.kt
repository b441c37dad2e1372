/*
 * Describes the old ObjectBox store to the library by hand. A fixed list of entities, each an
 * ordered list of named, typed properties, is turned into the binary model that builder() hands to
 * BoxStoreBuilder, and each entry also serves as that entity's EntityInfo. Property values are
 * reached by reflection on the entity class, so every declared name must match a declared field,
 * and the first field must be a primitive long id. Writes go through LegacyCursor, which sends an
 * object's properties to the native store one call at a time, text first, and then writes the
 * returned id back into the object.
 */
package com.velnevo.video_analysis_tool.objectbox

import io.objectbox.BoxStore
import io.objectbox.BoxStoreBuilder
import io.objectbox.Cursor
import io.objectbox.EntityInfo
import io.objectbox.ModelBuilder
import io.objectbox.Property
import io.objectbox.Transaction
import io.objectbox.internal.CursorFactory
import io.objectbox.internal.IdGetter
import io.objectbox.model.PropertyFlags
import io.objectbox.model.PropertyType
import java.util.Date
import kotlin.reflect.KClass

/**
 * The ObjectBox model of the old store, as its @Entity classes define it (the ObjectBox build
 * plugin would generate this): `MyObjectBox.builder().androidContext(context).build()` opens the
 * store with a box for each entity. Entities are read back through their all-properties
 * constructors (no entity has a no-argument one).
 */
object MyObjectBox {

    /** Ids and uids are fixed: ObjectBox matches them against the model stored in the database. */
    private val entities: List<LegacyEntity<*>> = listOf(
        LegacyEntity(AthleteObjectBox::class, 1, 0x2f1a41c3e0a91001) {
            // Declaration order fixes the property ids as index + 1: id is property 1, name
            // property 2 and cloudUuid property 8.
            long("id"); string("name"); string("sport"); string("team"); string("userId")
            string("profilePicture"); date("lastUpdated"); string("cloudUuid")
        },
        LegacyEntity(MessageObjectBox::class, 2, 0x2f1a41c3e0a92001) {
            // Here the @Id is localId; the String id is an ordinary property, number 2.
            long("localId"); string("id"); string("senderId"); string("message"); date("sentDate")
            bool("read"); string("sharedVideoId")
        },
        LegacyEntity(ReviewTrackerObjectBox::class, 3, 0x2f1a41c3e0a93001) {
            // lastShown is the one nullable date, so addTo gives it neither NOT_NULL nor
            // NON_PRIMITIVE_TYPE.
            long("id"); long("videoAnalysisPageViews"); date("lastShown", nullable = true); long("numberOfTimesShown")
        },
        LegacyEntity(SettingsObjectBox::class, 4, 0x2f1a41c3e0a94001) {
            long("id"); string("camera"); string("resolution"); double("videoPlaybackSpeed")
            bool("rememberDrawingTools"); string("mainDrawingTool"); string("dbDrawingTools"); long("cloudCacheLength")
        },
        LegacyEntity(SharedVideoObjectBox::class, 5, 0x2f1a41c3e0a95001) {
            long("id"); long("cloudId"); long("videoId"); string("sharedByUserId")
            string("sharedWithUserId"); string("sharedWithGroupId")
        },
        LegacyEntity(TagObjectBox::class, 6, 0x2f1a41c3e0a96001) {
            long("id"); string("tag")
        },
        LegacyEntity(UpdateDataObjectBox::class, 7, 0x2f1a41c3e0a97001) {
            long("id"); string("type"); string("action"); long("objectId"); string("clouduuid")
        },
        LegacyEntity(VideoObjectBox::class, 8, 0x2f1a41c3e0a98001) {
            long("id"); string("title"); string("videoPath"); string("thumbnailPath"); date("created")
            // cloudId is a nullable long, so addTo marks it NON_PRIMITIVE_TYPE and not NOT_NULL;
            // tags and cloudAthleteIds are string vectors and also get NON_PRIMITIVE_TYPE.
            string("resolution"); long("frameRate"); strings("tags"); long("athleteId"); long("cloudId", nullable = true)
            strings("cloudAthleteIds"); date("updatedAt"); date("lastViewed"); long("fileSize"); bool("deleted")
        },
    )

    /**
     * The serialized model and the registered EntityInfo objects both come from the same entities
     * list, so an entity added to that list reaches both.
     */
    fun builder(): BoxStoreBuilder = BoxStoreBuilder(model()).apply { entities.forEach { entity(it) } }

    /**
     * lastEntityId is taken from the last list entry, which relies on the entries being listed in
     * rising id order, as they are here (1 to 8).
     */
    private fun model(): ByteArray {
        val model = ModelBuilder()
        entities.forEach { it.addTo(model) }
        val last = entities.last()
        model.lastEntityId(last.getEntityId(), last.uid)
        return model.build()
    }
}

/** One entity of [MyObjectBox]: the first property is its @Id. */
private class LegacyEntity<T : Any>(
    type: KClass<T>,
    private val id: Int,
    val uid: Long,
    declare: Specs.() -> Unit,
) : EntityInfo<T> {

    /**
     * type is an ObjectBox PropertyType code; nullable is read only when addTo chooses flags.
     */
    class Spec(val name: String, val type: Short, val nullable: Boolean)

    class Specs {
        val list = mutableListOf<Spec>()
        fun long(name: String, nullable: Boolean = false) = list.add(Spec(name, PropertyType.Long, nullable))
        /**
         * Strings are always declared nullable and string lists are not, but addTo leaves NOT_NULL
         * off both either way.
         */
        fun string(name: String) = list.add(Spec(name, PropertyType.String, true))
        fun date(name: String, nullable: Boolean = false) = list.add(Spec(name, PropertyType.Date, nullable))
        fun bool(name: String) = list.add(Spec(name, PropertyType.Bool, false))
        fun double(name: String) = list.add(Spec(name, PropertyType.Double, false))
        fun strings(name: String) = list.add(Spec(name, PropertyType.StringVector, false))
    }

    private val entityClass = type.java
    private val specs = Specs().apply(declare).list
    /**
     * getDeclaredField throws NoSuchFieldException when a name has no field declared on the entity
     * class itself, and this runs as soon as the entities list is built.
     */
    private val fields = specs.map { spec -> entityClass.getDeclaredField(spec.name).apply { isAccessible = true } }
    /**
     * The property ordinal is the index and the property id is index + 1. Only index 0 is flagged
     * as the id property.
     */
    private val properties: Array<Property<T>> = Array(specs.size) { i ->
        Property(this, i, i + 1, fields[i].type, specs[i].name, i == 0)
    }

    /** Property uids follow the entity's uid. */
    private fun propertyUid(index: Int) = uid + index + 1

    /**
     * Writes the entity with its id and uid, then one property per spec with id i + 1 and uid uid
     * + i + 1. For TagObjectBox (uid ending 6001), id gets the ID flag and the uid ending 6002.
     * tag gets no flags, since strings are exempt from NOT_NULL, and the uid ending 6003.
     * lastPropertyId is then 2.
     */
    fun addTo(model: ModelBuilder) {
        val entity = model.entity(entityClass.simpleName).id(id, uid)
        specs.forEachIndexed { i, spec ->
            var flags = if (i == 0) PropertyFlags.ID else 0
            // NOT_NULL goes on every non-id property declared non-nullable except strings and
            // string lists: bools, doubles, and non-nullable longs and dates.
            if (i > 0 && !spec.nullable && spec.type != PropertyType.String && spec.type != PropertyType.StringVector) {
                flags = flags or PropertyFlags.NOT_NULL
            }
            // A Long? and a List<String> (not a String[]) are object types on the JVM side.
            if (spec.nullable && spec.type == PropertyType.Long || spec.type == PropertyType.StringVector) {
                flags = flags or PropertyFlags.NON_PRIMITIVE_TYPE
            }
            entity.property(spec.name, spec.type.toInt()).id(i + 1, propertyUid(i)).flags(flags)
        }
        entity.lastPropertyId(specs.size, propertyUid(specs.lastIndex)).entityDone()
    }

    /**
     * getLong requires the first declared field to be a primitive long.
     */
    fun idOf(entity: T): Long = fields[0].getLong(entity)

    fun setId(entity: T, id: Long) = fields[0].setLong(entity, id)

    /**
     * Returns the boxed field value; it is null for an unset string or date, or for a nullable
     * long.
     */
    fun valueOf(entity: T, index: Int): Any? = fields[index].get(entity)

    val propertyCount get() = specs.size

    fun typeOf(index: Int) = specs[index].type

    override fun getEntityName(): String = entityClass.simpleName
    override fun getDbName(): String = entityClass.simpleName
    override fun getEntityClass(): Class<T> = entityClass
    override fun getEntityId(): Int = id
    override fun getAllProperties(): Array<Property<T>> = properties
    override fun getIdProperty(): Property<T> = properties[0]
    override fun getIdGetter(): IdGetter<T> = IdGetter { idOf(it) }
    override fun getCursorFactory(): CursorFactory<T> =
        CursorFactory { tx, handle, store -> LegacyCursor(tx, handle, this, store) }
}

/** Puts an entity one property per native call: the first call opens the object, the last completes it. */
private class LegacyCursor<T : Any>(
    tx: Transaction,
    handle: Long,
    private val info: LegacyEntity<T>,
    store: BoxStore?,
) : Cursor<T>(tx, handle, info, store) {

    override fun getId(entity: T): Long = info.idOf(entity)

    /**
     * Sends properties 1 to n-1 as one chain of collect calls. Property 0, the id, is not sent as
     * a value; it is passed as the key of the last call, and that call's result is the id the
     * store used. For AthleteObjectBox the order is name, sport, team, userId, profilePicture,
     * cloudUuid, then lastUpdated. The first call carries PUT_FLAG_FIRST and key 0; the
     * lastUpdated call (property id 7) carries PUT_FLAG_COMPLETE and the athlete's id.
     */
    override fun put(entity: T): Long {
        // Native collecting takes strings and lists before scalar values.
        val order = (1 until info.propertyCount).sortedBy { if (info.typeOf(it) in TEXT) 0 else 1 }
        var flags = PUT_FLAG_FIRST
        var assignedId = 0L
        order.forEachIndexed { n, i ->
            val last = n == order.lastIndex
            if (last) flags = flags or PUT_FLAG_COMPLETE
            assignedId = collect(if (last) info.idOf(entity) else 0L, flags, i + 1, info.typeOf(i), info.valueOf(entity, i))
            // Only the first call of the chain carries PUT_FLAG_FIRST.
            flags = 0
        }
        // The id from the completing call is written into the entity, so the object holds its
        // store id after put.
        info.setId(entity, assignedId)
        return assignedId
    }

    /**
     * Routes one value to the native call for its type, with id as the property id. A null value
     * still makes a call with no property set, so the FIRST and COMPLETE flags are delivered
     * anyway. Dates go in the long slot as epoch milliseconds, and bools go in the int slot as 1
     * or 0.
     */
    private fun collect(key: Long, flags: Int, id: Int, type: Short, value: Any?): Long {
        @Suppress("UNCHECKED_CAST")
        return when {
            value == null -> scalars(key, flags)
            type == PropertyType.String -> scalars(key, flags, stringId = id, string = value as String)
            type == PropertyType.StringVector -> collectStringList(cursor, key, flags, id, value as List<String>)
            type == PropertyType.Double -> scalars(key, flags, doubleId = id, double = value as Double)
            type == PropertyType.Bool -> scalars(key, flags, intId = id, int = if (value as Boolean) 1 else 0)
            else -> scalars(key, flags, longId = id, long = if (value is Date) value.time else value as Long)
        }
    }

    private companion object {
        /**
         * The types put sends first; every other type follows them.
         */
        val TEXT = setOf(PropertyType.String, PropertyType.StringVector)
    }

    /** One value (or none) through the native call that takes strings, longs, ints and a double. */
    private fun scalars(
        key: Long, flags: Int,
        stringId: Int = 0, string: String? = null,
        longId: Int = 0, long: Long = 0,
        intId: Int = 0, int: Int = 0,
        doubleId: Int = 0, double: Double = 0.0,
    ): Long = collect313311(
        cursor, key, flags, stringId, string, 0, null, 0, null, 0, null,
        longId, long, 0, 0, 0, 0, intId, int, 0, 0, 0, 0, 0, 0f, doubleId, double,
    )
}
