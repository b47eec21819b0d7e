/*
 * Server side of the dialogue export. It answers client frames, builds the export bundle on worker
 * threads and streams its files to the player one step per server tick. Each running server gets
 * one Session holding a two-thread I/O pool, semaphores that cap concurrent exports and status
 * queries, per-player rate-limit times, and at most one Job per player. receive checks each frame,
 * then answers status queries, starts jobs, or passes acknowledgements to the job's Flow.
 * startExport writes the bundle on the pool and creates the Flow back on the server thread, and
 * onTick then drives the Flow stages. cancel and dispose let each job return its export permit at
 * most once and delete its temporary files.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;

import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindDialogueTransferServer {
    private static final byte[] EMPTY = new byte[0];
    private static final int MAX_EXPORTS = 2, MAX_STATUS = 4;

    private static final class Session {
        final MinecraftServer server;
        /**
         * Random per session and copied into every ticket, so acknowledgements carrying another
         * session's id fail authorized.
         */
        final UUID id = UUID.randomUUID();
        /**
         * Daemon threads shared by status queries, bundle generation and chunk reads.
         */
        final ExecutorService io = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "sporeai-dialogue-export"); t.setDaemon(true); return t;
        });
        final Semaphore exports = new Semaphore(MAX_EXPORTS), statuses = new Semaphore(MAX_STATUS);
        final Map<UUID, Job> jobs = new HashMap<>();
        /**
         * Times of each player's last status query and last export start, in milliseconds from
         * now().
         */
        final Map<UUID, Long> lastRequest = new HashMap<>(), lastExport = new HashMap<>();
        /**
         * Actor to request id of the one status query that player has in flight.
         */
        final Map<UUID, UUID> statusPending = new HashMap<>();
        /**
         * Volatile because pool callbacks read it off the server thread.
         */
        volatile boolean active = true;
        /**
         * Counts server ticks; passed to dataSent so each job sends at most one chunk per tick.
         */
        long tick;
        Session(MinecraftServer server) { this.server = server; }
    }
    private static final class Job {
        MindDialogueTransferRules.Ticket ticket;
        /**
         * cancelled is polled by bundle writing and chunk reads so they stop early; released makes
         * dispose act only once.
         */
        final AtomicBoolean cancelled = new AtomicBoolean(), released = new AtomicBoolean();
        CompletableFuture<MindDialogueExport.Bundle> generating;
        MindDialogueExport.Bundle bundle;
        MindDialogueTransferRules.Flow flow;
        CompletableFuture<byte[]> reading;
        MindDialogueTransferRules.Range range;
        Job(MindDialogueTransferRules.Ticket ticket) { this.ticket = ticket; }
    }
    private static volatile Session current;

    @SubscribeEvent public static void onStart(ServerStartedEvent e) {
        // A session left from an earlier start is stopped before it is replaced.
        if (current != null) stop(current);
        current = new Session(e.getServer());
    }
    @SubscribeEvent public static void onStop(ServerStoppingEvent e) {
        if (current != null && current.server == e.getServer()) { stop(current); current = null; }
    }
    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        Session s = current; if (s == null) return; UUID actor = e.getEntity().getUUID();
        // Logout drops the job and the limiter entries, so a reconnecting player is not
        // rate-limited by earlier requests.
        cancel(s, actor); s.lastRequest.remove(actor); s.lastExport.remove(actor); s.statusPending.remove(actor);
    }
    private static void stop(Session s) {
        s.active = false;
        // Iterates a copy because cancel removes entries from jobs.
        for (UUID actor : List.copyOf(s.jobs.keySet())) cancel(s, actor);
        s.io.shutdownNow(); s.lastRequest.clear(); s.lastExport.clear(); s.statusPending.clear();
    }
    /**
     * Monotonic milliseconds, so ticket expiry and rate limits ignore wall-clock changes.
     */
    private static long now(){ return System.nanoTime()/1_000_000L; }
    /**
     * Converts the configured MiB to bytes; 64 gives 67108864.
     */
    private static long maximumBytes(){ return HiveConfig.DIALOGUE_EXPORT_MAX_MIB.get()*1024L*1024L; }
    /**
     * Requires this session to be current and active, the player to be on the same server and
     * still the listed instance, and permission to view the mind.
     */
    private static boolean valid(Session s, ServerPlayer p, UUID mind){ return current==s&&s.active&&p.server==s.server&&s.server.getPlayerList().getPlayer(p.getUUID())==p&&MindAIProfilePermissionService.canView(p, mind); }
    static List<MindDialogueArchive.Seed> seeds(MindMemoryArchive memory){
        // Only the speaker "PLAYER" maps to PLAYER; every other speaker becomes HIVE.
        return memory.conversation().stream().map(t->new MindDialogueArchive.Seed("PLAYER".equals(t.speaker())?MindDialogueJournal.Kind.PLAYER:MindDialogueJournal.Kind.HIVE,t.message())).toList();
    }

    // Client operations: 0 status, 1 start export, 2 cancel, 3 header ack, 4 data ack, 5 file end ack.
    public static void receive(ServerPlayer player, MindDialoguePayloads.Frame f){
        Session s=current; if(s==null||!valid(s,player,f.mind())){error(player,f,"denied");return;}
        try{
            // Client frames carry no payload; any data raises an error and cancels the player's
            // job.
            if(f.data().length!=0) throw new IllegalArgumentException("request data"); UUID actor=player.getUUID(); Job job=s.jobs.get(actor);
            // Cancel only acts when the request and mind match the active job; otherwise it is
            // dropped without any reply.
            if(f.operation()==2){if(job!=null&&job.ticket.request().equals(f.request())&&job.ticket.mind().equals(f.mind()))cancel(s,actor);return;}
            if(f.operation()==0||f.operation()==1){
                // Status is limited to one per 1000 ms and export starts to one per 250 ms; the
                // time is stored before the disabled and busy checks, so a rejected start still
                // counts.
                Map<UUID,Long> limiter=f.operation()==0?s.lastRequest:s.lastExport; Long last=limiter.get(actor); long time=now(); long interval=f.operation()==0?1000:250;
                if(last!=null&&time-last<interval){error(player,f,"busy");return;} limiter.put(actor,time);
                if(f.operation()==0){status(s,player,f);return;}
                if(!MindDialogueServer.enabled()){error(player,f,"disabled");return;}
                // One job per player, and at most MAX_EXPORTS jobs hold permits at once.
                if(job!=null||!s.exports.tryAcquire()){error(player,f,"busy");return;}
                // The first ticket lasts 300000 ms to cover bundle generation.
                job=new Job(new MindDialogueTransferRules.Ticket(actor,f.mind(),f.request(),s.id,time+300_000L)); s.jobs.put(actor,job); startExport(s,player,f,job); return;
            }
            // permitted is passed as true because valid already checked view permission above.
            if(job==null||!MindDialogueTransferRules.authorized(job.ticket,actor,f.mind(),f.request(),s.id,true,now())){error(player,f,"invalid_transfer");return;}
            if(job.flow==null) throw new IllegalArgumentException("transfer not ready");
            if(f.operation()==3)job.flow.ackHeader(f.file(),f.offset());
            else if(f.operation()==4)job.flow.ackData(f.file(),f.offset());
            else if(f.operation()==5)job.flow.ackFile(f.file(),f.offset());
            else throw new IllegalArgumentException("unexpected request");
            // Each accepted acknowledgement renews the ticket for 60000 ms; onTick cancels the job
            // once it lapses.
            job.ticket=new MindDialogueTransferRules.Ticket(actor,f.mind(),f.request(),s.id,now()+60_000L);
        }catch(Exception e){cancel(s,player.getUUID());error(player,f,reason(e));}
    }
    private static void status(Session s, ServerPlayer player, MindDialoguePayloads.Frame f){
        JsonObject base=new JsonObject(); base.addProperty("enabled",MindDialogueServer.enabled()); base.addProperty("maxMiB",HiveConfig.DIALOGUE_EXPORT_MAX_MIB.get());
        // When disabled, the reply holds only the enabled and maxMiB fields and takes no permit.
        if(!MindDialogueServer.enabled()){reply(player,f,6,0,0,base.toString().getBytes(StandardCharsets.UTF_8));return;}
        // One pending query per player, and at most MAX_STATUS across the server.
        if(s.statusPending.containsKey(player.getUUID())||!s.statuses.tryAcquire()){error(player,f,"busy");return;}
        s.statusPending.put(player.getUUID(),f.request());
        try{
            MindDialogueRepository repo=MindDialogueServer.repository(player); MindMemoryArchive memory=HivemindAIController.memorySnapshot(player,f.mind());
            repo.snapshot(new MindDialogueJournal.Key(f.mind(),player.getUUID()),seeds(memory),System.currentTimeMillis()).thenApplyAsync(snap->{
                // On the pool, counts[0] counts all utterances including legacy ones, counts[1]
                // only legacy ones, and counts[2] holds the archive start time, staying -1 when
                // there is none.
                long[] counts=new long[]{0,0,-1}; try{repo.visit(snap,row->{if(row.kind()==MindDialogueJournal.Kind.PLAYER||row.kind()==MindDialogueJournal.Kind.HIVE||row.kind()==MindDialogueJournal.Kind.LEGACY_PLAYER||row.kind()==MindDialogueJournal.Kind.LEGACY_HIVE)counts[0]++;if(row.kind()==MindDialogueJournal.Kind.LEGACY_PLAYER||row.kind()==MindDialogueJournal.Kind.LEGACY_HIVE)counts[1]++;if(row.kind()==MindDialogueJournal.Kind.ARCHIVE_START)counts[2]=row.epochMillis();});}catch(IOException ioe){throw new UncheckedIOException(ioe);} base.addProperty("through",snap.journal().throughSequence());base.addProperty("utterances",counts[0]);base.addProperty("legacy",counts[1]);base.addProperty("started",counts[2]);base.addProperty("previousWarnings",snap.previousSessionWarnings());base.addProperty("omitted",snap.queue().omitted());base.addProperty("pending",snap.queue().pending());base.addProperty("metadataFault",snap.metadataFault());return base;
            },s.io).whenComplete((json,failure)->{s.statuses.release();if(current!=s||!s.active)return;s.server.execute(()->{s.statusPending.remove(player.getUUID(),f.request());if(!valid(s,player,f.mind()))return;if(failure!=null)error(player,f,reason(failure));else reply(player,f,6,0,0,json.toString().getBytes(StandardCharsets.UTF_8));});});
        }catch(Exception e){s.statusPending.remove(player.getUUID(),f.request());s.statuses.release();error(player,f,reason(e));}
    }
    private static void startExport(Session s, ServerPlayer player, MindDialoguePayloads.Frame f, Job job){
        try{
            // The limit is read once and used both for writing the bundle and for the Flow bound.
            MindDialogueRepository repo=MindDialogueServer.repository(player); MindMemoryArchive memory=HivemindAIController.memorySnapshot(player,f.mind()); long limit=maximumBytes();
            Path directory=s.server.getWorldPath(LevelResource.ROOT).resolve("spore_ai-dialogue-exports");
            job.generating=repo.snapshot(new MindDialogueJournal.Key(f.mind(),player.getUUID()),seeds(memory),System.currentTimeMillis()).thenApplyAsync(snap->{
                try{
                    // The cancelled flag is passed as a stop check so a cancelled job can end
                    // these long writes.
                    MindCompactionSummaryStore.ExportSnapshot summaries=new MindCompactionSummaryStore(s.server.getWorldPath(LevelResource.ROOT).resolve("spore_ai-summaries")).snapshotForExport(snap,v->repo.visit(snap,v),job.cancelled::get);
                    return MindDialogueExport.write(directory,snap,v->repo.visit(snap,v),memory.sourceName(),System.currentTimeMillis(),8388608L,limit,summaries,job.cancelled::get);
                }catch(IOException ioe){throw new UncheckedIOException(ioe);}
            },s.io);
            job.generating.whenComplete((bundle,failure)->{
                // Runs on the pool; a cancelled job or a session that has ended is disposed here,
                // since no server thread may run it.
                if(job.cancelled.get()||current!=s||!s.active){dispose(s,job,bundle);return;}
                s.server.execute(()->{
                    // A job that has been replaced, or whose player no longer passes valid, is
                    // discarded.
                    if(!valid(s,player,f.mind())||s.jobs.get(player.getUUID())!=job){job.cancelled.set(true);dispose(s,job,bundle);return;}
                    if(failure!=null){error(player,f,reason(failure));s.jobs.remove(player.getUUID());dispose(s,job,bundle);return;}
                    job.bundle=bundle;
                    // Flow rejects files whose total exceeds the limit; cancel then deletes the
                    // bundle because job.bundle is already set.
                    try{job.flow=new MindDialogueTransferRules.Flow(bundle.files().stream().map(MindDialogueExport.Artifact::bytes).toList(),limit);}catch(Exception ex){error(player,f,"storage_limit");cancel(s,player.getUUID());}
                });
            });
        }catch(Exception e){s.jobs.remove(player.getUUID());job.cancelled.set(true);dispose(s,job,null);error(player,f,reason(e));}
    }
    // Server operations: 7 header, 8 data, 9 file end, 10 complete.
    @SubscribeEvent public static void onTick(ServerTickEvent.Post e){
        // The counter advances every tick, even with no jobs.
        Session s=current; if(s==null||s.server!=e.getServer()) return; s.tick++;
        // Iterates a copy because cancel and completion remove entries.
        for(Map.Entry<UUID,Job> entry:List.copyOf(s.jobs.entrySet())){
            Job job=entry.getValue(); ServerPlayer player=s.server.getPlayerList().getPlayer(entry.getKey());
            // The error reason is chosen in the order disabled, denied, timeout; an offline player
            // gets no message, only the cancel.
            if(player==null||!valid(s,player,job.ticket.mind())||now()>=job.ticket.expiresAt()||!MindDialogueServer.enabled()){if(player!=null)error(player,job,!MindDialogueServer.enabled()?"disabled":!valid(s,player,job.ticket.mind())?"denied":"timeout");cancel(s,entry.getKey());continue;}
            // Jobs still generating have no Flow and wait.
            if(job.flow==null)continue;
            try{
                switch(job.flow.stage()){
                    // The header carries the file name, size, SHA-256 and the number of files in
                    // the bundle.
                    case HEADER_READY -> {
                        MindDialogueExport.Artifact file=job.bundle.files().get(job.flow.index()); JsonObject json=new JsonObject();
                        json.addProperty("name",file.name());json.addProperty("bytes",file.bytes());json.addProperty("sha256",file.sha256());json.addProperty("count",job.bundle.files().size());
                        send(player,job,7,job.flow.index(),0,json.toString().getBytes(StandardCharsets.UTF_8));job.flow.headerSent();
                    }
                    // Reads the range on the pool with a positional read loop, because one read
                    // may return fewer bytes; end of file first fails the read, and symbolic links
                    // are not followed.
                    case READ_READY -> {job.range=job.flow.takeRange();MindDialogueTransferRules.Range range=job.range;MindDialogueExport.Artifact artifact=job.bundle.files().get(range.file());job.reading=CompletableFuture.supplyAsync(()->{if(job.cancelled.get())throw new CompletionException(new IOException("export cancelled"));try(FileChannel channel=FileChannel.open(artifact.path(),StandardOpenOption.READ,LinkOption.NOFOLLOW_LINKS)){byte[] data=new byte[range.bytes()];ByteBuffer bytes=ByteBuffer.wrap(data);long position=range.offset();while(bytes.hasRemaining()){if(job.cancelled.get())throw new IOException("export cancelled");int n=channel.read(bytes,position);if(n<0)throw new EOFException("short export read");position+=n;}return data;}catch(IOException ioe){throw new UncheckedIOException(ioe);}},s.io);}
                    // Polls the read each tick; join rethrows a failed read into the catch, which
                    // cancels the job.
                    case READING -> {if(job.reading.isDone()){byte[] data=job.reading.join();job.flow.dataSent(data.length,s.tick);send(player,job,8,job.range.file(),job.range.offset(),data);job.reading=null;}}
                    // The end frame reports the file index and its final offset, which equals the
                    // file length.
                    case END_READY -> {send(player,job,9,job.flow.index(),job.flow.offset(),EMPTY);job.flow.endSent();}
                    // Sends the completion frame, then removes the job and deletes its files.
                    case DONE -> {send(player,job,10,0,0,EMPTY);s.jobs.remove(entry.getKey());dispose(s,job,job.bundle);}
                    // The *_SENT stages and READING without a finished read wait for the client or
                    // the pool.
                    default -> {}
                }
            }catch(Exception ex){error(player,job,reason(ex));cancel(s,entry.getKey());}
        }
    }
    /**
     * While generation is still running nothing is disposed here; the callback in startExport
     * disposes once it ends, since cancelled is set. A failed generation yields a null bundle, so
     * only the permit is returned.
     */
    private static void cancel(Session s,UUID actor){Job job=s.jobs.remove(actor);if(job==null)return;job.cancelled.set(true);if(job.generating!=null&&job.bundle==null){if(job.generating.isDone()){MindDialogueExport.Bundle bundle=null;try{bundle=job.generating.getNow(null);}catch(CompletionException ignored){}dispose(s,job,bundle);}}else dispose(s,job,job.bundle);}
    /**
     * If a chunk read is still running, cleanup waits for it, up to 5 seconds, before deleting
     * files; the permit is returned in finally even when deletion fails.
     */
    private static void dispose(Session s,Job job,MindDialogueExport.Bundle bundle){if(!job.released.compareAndSet(false,true))return;Runnable cleanup=()->{try{if(bundle!=null)MindDialogueExport.delete(bundle);}catch(IOException e){Sporeai.LOGGER.warn("Temporary dialogue export cleanup failed");}finally{s.exports.release();}};if(job.reading!=null&&!job.reading.isDone())job.reading.handle((data,failure)->null).orTimeout(5,TimeUnit.SECONDS).whenComplete((value,failure)->CompletableFuture.runAsync(cleanup));else CompletableFuture.runAsync(cleanup);}
    /**
     * Unwraps future and unchecked wrappers to the root cause, then maps known messages and
     * argument or state errors to short reason codes, with io for everything else.
     */
    private static String reason(Throwable e){while((e instanceof CompletionException||e instanceof ExecutionException||e instanceof UncheckedIOException)&&e.getCause()!=null)e=e.getCause();if(e instanceof IOException&&"export size limit".equals(e.getMessage()))return"storage_limit";if(e instanceof IOException&&"archive writes pending".equals(e.getMessage()))return"pending";if(e instanceof IllegalArgumentException||e instanceof IllegalStateException)return"invalid_transfer";return"io";}
    /**
     * Operation 11 is the error frame; this form echoes the request and mind of the incoming
     * frame.
     */
    private static void error(ServerPlayer p,MindDialoguePayloads.Frame f,String reason){reply(p,f,11,0,0,reason.getBytes(StandardCharsets.UTF_8));}
    /**
     * This form takes the request and mind from the job's ticket, for frames the server sends
     * unprompted.
     */
    private static void error(ServerPlayer p,Job j,String reason){send(p,j,11,0,0,reason.getBytes(StandardCharsets.UTF_8));}
    private static void reply(ServerPlayer p,MindDialoguePayloads.Frame f,int operation,int file,long offset,byte[] bytes){MindDialoguePayloads.reply(p,new MindDialoguePayloads.Frame(f.request(),f.mind(),operation,file,offset,bytes));}
    private static void send(ServerPlayer p,Job j,int operation,int file,long offset,byte[] bytes){MindDialoguePayloads.reply(p,new MindDialoguePayloads.Frame(j.ticket.request(),j.ticket.mind(),operation,file,offset,bytes));}
    private MindDialogueTransferServer(){}
}
