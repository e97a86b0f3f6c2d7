/*
 * Shows a ritual reward as an item entity above an altar position and later lets only its donor
 * collect it. initialize copies a StatueRitualData.Pending job into the fields and the synced
 * data. applyRitualAge then picks between a pinned display pose before the PICKUP_READY age and a
 * free settling phase after it. On the server, m_8119_ advances the age only once the ledger no
 * longer contains the ritual, keeps the entity near the altar, and arms pickup when the donor is
 * absent or has moved. m_6123_ checks canPickup and inventory room and then reports to the ledger,
 * while m_7380_ and m_7378_ persist the state under named tags.
 */
package dev.belnerix.statue;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class ArtifactItemEntity extends ItemEntity
{
    /**
     * Ritual age held in synced data so both sides read the same stage; m_8097_ starts it at
     * ARTIFACT_MANIFEST.startTick (104).
     */
    private static final EntityDataAccessor<Integer> RITUAL_AGE =
        SynchedEntityData.m_135353_(ArtifactItemEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Synced copy of the altar position that altarPos() reads; the plain altar field is kept equal
     * to it by initialize and m_7378_.
     */
    private static final EntityDataAccessor<BlockPos> ALTAR =
        SynchedEntityData.m_135353_(ArtifactItemEntity.class, EntityDataSerializers.f_135038_);

    /**
     * Ledger key for this ritual; while it is null, m_8119_ skips all ritual logic after the
     * parent's update.
     */
    private UUID ritual;
    /**
     * The only player id canPickup accepts; a null donor makes canPickup false.
     */
    private UUID donor;
    private BlockPos altar = BlockPos.f_121853_;
    private StatueKind kind = StatueKind.ARTEMIS;
    /**
     * Set by m_8119_ and required by canPickup, so a donor who keeps standing close to the entity
     * cannot collect yet; nothing here clears it once set.
     */
    private boolean pickupArmed;
    /**
     * Set after the entity dropped more than two blocks below the altar and was put back; it keeps
     * gravity off until m_83281_ on the altar block's shape returns false.
     */
    private boolean safeHover;
    /**
     * Where the donor stood at the first post-DURATION check with the donor present; moving from
     * it arms pickup.
     */
    private Vec3 waitingPosition;

    /**
     * m_7378_ repeats these two calls after loading.
     */
    public ArtifactItemEntity(EntityType<? extends ArtifactItemEntity> type, Level level)
    {
        super(type, level);
        m_149678_();
        m_20331_(true);
    }

    /**
     * Defines RITUAL_AGE (default 104) and ALTAR (default BlockPos.f_121853_) after the parent's
     * entries.
     */
    @Override
    protected void m_8097_()
    {
        super.m_8097_();
        f_19804_.m_135372_(RITUAL_AGE, ArtifactRitualStage.ARTIFACT_MANIFEST.startTick);
        f_19804_.m_135372_(ALTAR, BlockPos.f_121853_);
    }

    /**
     * Until this runs, ritual is null and m_8119_ does nothing ritual-related. altar and kind are
     * assigned before applyRitualAge because its display branch positions the entity from them.
     * The 1.85 height is replaced by that call in the display phase.
     */
    public void initialize(StatueRitualData.Pending job)
    {
        ritual = job.id();
        donor = job.player();
        altar = job.lectern();
        f_19804_.m_135381_(ALTAR, altar);
        kind = job.kind();
        m_20084_(ritual);
        m_32045_(job.reward().m_41777_());
        m_266426_(donor);
        m_6034_(altar.m_123341_() + 0.5D, altar.m_123342_() + 1.85D, altar.m_123343_() + 0.5D);
        applyRitualAge(job.age());
    }

    public BlockPos altarPos()
    {
        return f_19804_.m_135370_(ALTAR);
    }

    public UUID ritualId()
    {
        return ritual;
    }

    public UUID ownerId()
    {
        return donor;
    }

    public int ritualAge()
    {
        return f_19804_.m_135370_(RITUAL_AGE);
    }

    /**
     * One full cycle every 300 values of f_19797_, since 0.02094395 × 300 ≈ 2π; for example, 150
     * with partial 0 gives about 3.14.
     */
    @Override
    public float m_32008_(float partial)
    {
        return ((f_19797_ % 300) + partial) * 0.02094395F;
    }

    /**
     * True while the age is below 152, the PICKUP_READY start.
     */
    public boolean isDisplaying()
    {
        return ritualAge() < ArtifactRitualStage.PICKUP_READY.startTick;
    }

    /**
     * Needs the matching donor, an age of at least StatueRitualData.DURATION, and pickupArmed.
     */
    public boolean canPickup(UUID player)
    {
        return donor != null
            && donor.equals(player)
            && ritualAge() >= StatueRitualData.DURATION
            && pickupArmed;
    }

    /**
     * Stores the age and reapplies the physics for its phase, so it also handles a jump straight
     * across phases.
     */
    public void applyRitualAge(int age)
    {
        int previous = ritualAge();
        f_19804_.m_135381_(RITUAL_AGE, age);
        // Display phase: gravity off, zero velocity, pinned at the altar centre 1.0 plus the
        // kind's manifestHeight above it, which is 1.85 with the 0.85 profiles.
        if (age < ArtifactRitualStage.PICKUP_READY.startTick)
        {
            m_20242_(true);
            m_32062_();
            m_146915_(true);
            m_20256_(Vec3.f_82478_);
            m_6034_(altar.m_123341_() + 0.5D,
                altar.m_123342_() + 1.0D + ArtifactRitualProfile.of(kind).manifestHeight(),
                altar.m_123343_() + 0.5D);
        }
        else
        {
            // After display, gravity follows safeHover, and m_146915_ stays true only until
            // DURATION.
            m_20242_(safeHover);
            m_146915_(age < StatueRitualData.DURATION);

            // The -0.012 downward nudge is set only on the step out of the display phase, so later
            // calls don't keep resetting the fall.
            if (previous < ArtifactRitualStage.PICKUP_READY.startTick)
            {
                m_20334_(0.0D, -0.012D, 0.0D);
            }

            // Below DURATION, m_32062_ is called as in the display phase; from DURATION on,
            // m_32061_ is called instead.
            if (age < StatueRitualData.DURATION)
            {
                m_32062_();
            }
            else
            {
                m_32061_();
            }
        }
    }

    @Override
    public void m_8119_()
    {
        super.m_8119_();
        // Skips the rest when the level's f_46443_ flag is set or no ritual id has been set yet.
        if (m_9236_().f_46443_ || ritual == null)
        {
            return;
        }

        StatueRitualData data = StatueRitualData.get(
            ((ServerLevel)m_9236_()).m_7654_());
        // Once the ledger marks the ritual claimed, the entity calls m_146870_ and stops here.
        if (data.claimed(ritual))
        {
            m_146870_();
            return;
        }

        // While the ledger still contains the ritual, this method leaves the age alone; after that
        // it adds one per call until DURATION.
        if (!data.contains(ritual) && ritualAge() < StatueRitualData.DURATION)
        {
            applyRitualAge(ritualAge() + 1);
        }

        // Everything below runs only once the age has reached DURATION.
        if (ritualAge() < StatueRitualData.DURATION)
        {
            return;
        }

        // safeHover is dropped and gravity restored once m_83281_ reports false for the altar
        // block's shape.
        if (safeHover && !m_9236_().m_8055_(altar)
            .m_60812_(m_9236_(), altar).m_83281_())
        {
            safeHover = false;
            m_20242_(false);
        }

        // Squared horizontal offset from the altar centre; above 0.25, meaning 0.5 blocks, the
        // entity is put back 1.2 above the altar. For example, dx = dz = 0.4 gives 0.32 and resets
        // it.
        double dx = m_20185_() - altar.m_123341_() - 0.5D;
        double dz = m_20189_() - altar.m_123343_() - 0.5D;
        if (dx * dx + dz * dz > 0.25D)
        {
            m_6034_(altar.m_123341_() + 0.5D, altar.m_123342_() + 1.2D,
                altar.m_123343_() + 0.5D);
        }

        // Falling more than two below the altar's y also puts it back, turns on safeHover and
        // clears velocity, so it hovers instead of falling again.
        if (m_20186_() < altar.m_123342_() - 2)
        {
            m_6034_(altar.m_123341_() + 0.5D, altar.m_123342_() + 1.2D,
                altar.m_123343_() + 0.5D);
            safeHover = true;
            m_20242_(true);
            m_20256_(Vec3.f_82478_);
        }
        // Clears horizontal velocity on each call and keeps the vertical part.
        m_20334_(0.0D, m_20184_().f_82480_, 0.0D);

        // If the donor is not found in this level, pickup is armed at once.
        Player player = m_9236_().m_46003_(donor);
        if (player == null)
        {
            pickupArmed = true;
            return;
        }

        if (waitingPosition == null)
        {
            waitingPosition = player.m_20182_();
        }
        // Arms pickup when the donor is more than 1.75 blocks away (1.75² = 3.0625) or has moved
        // at least 0.25 blocks (0.0625) from the recorded spot.
        if (player.m_20182_().m_82557_(m_20182_()) > 3.0625D
            || player.m_20182_().m_82557_(waitingPosition) >= 0.0625D)
        {
            pickupArmed = true;
        }
    }

    @Override
    public boolean m_6072_()
    {
        return false;
    }

    @Override
    public void m_6123_(Player player)
    {
        // Returns early when the level's f_46443_ flag is set, when m_213877_() or the held
        // stack's m_41619_() is true, when canPickup fails, or when hasSpace finds too little
        // room.
        if (m_9236_().f_46443_ || m_213877_() || m_32055_().m_41619_()
            || !canPickup(player.m_20148_()) || !hasSpace(player, m_32055_()))
        {
            return;
        }

        // The stack and the matching count are taken before the parent call, so the count
        // afterwards shows whether the whole stack reached this inventory.
        ItemStack delivered = m_32055_().m_41777_();
        int before = matchingCount(player, delivered);
        super.m_6123_(player);

        // The ledger is updated only when the parent call emptied the held stack or m_213877_() is
        // now true.
        if (m_32055_().m_41619_() || m_213877_())
        {
            ServerLevel level = (ServerLevel)m_9236_();
            StatueRitualData ledger = StatueRitualData.get(level.m_7654_());
            // The three-argument completePickup needs a ServerPlayer whose matching count rose by
            // the full stack size. For example, 5 before with a 3-item reward needs 8 or more;
            // otherwise the ritual-only overload is called.
            if (player instanceof ServerPlayer recipient
                && matchingCount(player, delivered)
                >= before + delivered.m_41613_())
            {
                ledger.completePickup(ritual, recipient, delivered);
            }
            else
            {
                ledger.completePickup(ritual);
            }

            // Feedback plays a sound and sends a translation key ending in the patron id, styled
            // in the patron colour.
            if (player instanceof ServerPlayer serverPlayer)
            {
                serverPlayer.m_6330_(SoundEvents.f_144243_,
                    SoundSource.PLAYERS, 0.16F, 1.8F);
                serverPlayer.m_5661_(Component.m_237115_(
                        "message.belnerix.ritual.pickup." + kind.patron.id)
                    .m_130938_(style -> style.m_178520_(kind.patron.color)), true);
            }
        }
    }

    /**
     * Sums the counts of every slot, across all m_6643_() slots, for which
     * ItemStack.m_150942_(stack, reward) holds; slots of 16 and 20 give 36.
     */
    private static int matchingCount(Player player, ItemStack reward)
    {
        int count = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++)
        {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (ItemStack.m_150942_(stack, reward))
            {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Checks only the first 36 slots, unlike matchingCount. An empty slot adds the reward's
     * m_41741_(), and a matching slot adds its free room, never below zero. The method returns
     * true as soon as the total reaches the reward's count. For example, a 10-item reward with a
     * single matching slot at 60 of 64 and every other slot full gets 4 and returns false.
     */
    private static boolean hasSpace(Player player, ItemStack reward)
    {
        int space = 0;
        for (int i = 0; i < 36; i++)
        {
            ItemStack slot = player.m_150109_().m_8020_(i);
            if (slot.m_41619_())
            {
                space += reward.m_41741_();
            }
            else if (ItemStack.m_150942_(slot, reward))
            {
                space += Math.max(0,
                    slot.m_41741_() - slot.m_41613_());
            }
            if (space >= reward.m_41613_())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Ritual, Donor and the Wait coordinates are written only when set; RitualTimeline 2 tells
     * m_7378_ that the age needs no migration.
     */
    @Override
    public void m_7380_(CompoundTag tag)
    {
        super.m_7380_(tag);
        if (ritual != null)
        {
            tag.m_128362_("Ritual", ritual);
        }
        if (donor != null)
        {
            tag.m_128362_("Donor", donor);
        }
        tag.m_128356_("Altar", altar.m_121878_());
        tag.m_128359_("Patron", kind.name());
        tag.m_128405_("RitualAge", ritualAge());
        tag.m_128405_("RitualTimeline", 2);
        tag.m_128379_("PickupArmed", pickupArmed);
        tag.m_128379_("SafeHover", safeHover);
        if (waitingPosition != null)
        {
            tag.m_128347_("WaitX", waitingPosition.f_82479_);
            tag.m_128347_("WaitY", waitingPosition.f_82480_);
            tag.m_128347_("WaitZ", waitingPosition.f_82481_);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag)
    {
        super.m_7378_(tag);
        // Without a Ritual tag, the entity's m_20148_() value becomes the ledger key, so m_8119_
        // still runs.
        ritual = tag.m_128403_("Ritual") ? tag.m_128342_("Ritual") : m_20148_();
        donor = tag.m_128403_("Donor") ? tag.m_128342_("Donor") : null;
        altar = BlockPos.m_122022_(tag.m_128454_("Altar"));
        f_19804_.m_135381_(ALTAR, altar);
        // A Patron name that valueOf rejects falls back to ARTEMIS.
        try
        {
            kind = StatueKind.valueOf(tag.m_128461_("Patron"));
        }
        catch (IllegalArgumentException ignored)
        {
            kind = StatueKind.ARTEMIS;
        }
        int savedAge = tag.m_128451_("RitualAge");
        // A RitualTimeline below 2 marks an older age scale, which migrateAge shifts; for example,
        // 40 becomes 104.
        if (tag.m_128451_("RitualTimeline") < 2)
        {
            savedAge = ArtifactRitualStage.migrateAge(savedAge);
        }
        f_19804_.m_135381_(RITUAL_AGE, savedAge);
        pickupArmed = tag.m_128471_("PickupArmed");
        safeHover = tag.m_128471_("SafeHover");
        // Only WaitX is tested; WaitY and WaitZ are read together with it.
        if (tag.m_128441_("WaitX"))
        {
            waitingPosition = new Vec3(tag.m_128459_("WaitX"),
                tag.m_128459_("WaitY"), tag.m_128459_("WaitZ"));
        }
        // Redoes the constructor's setup and reapplies the loaded age, so pose and physics match
        // the phase. altar and kind are already loaded for that call.
        m_149678_();
        m_20331_(true);
        m_266426_(donor);
        applyRitualAge(ritualAge());
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_()
    {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
