/*
 * Relays chat between the game and Discord through DiscordSRV. While ChatService owns chat, it
 * cancels DiscordSRV's own game-to-Discord relay, passes human messages from mapped Discord
 * channels to the service, and posts outgoing game messages as plain bot messages or through a
 * channel webhook. Each successful post stores a delete action under the chat message id, so a
 * later delete(id) removes the Discord copy, while a JDA listener reports Discord-side deletions
 * back to the service. All DiscordSRV and Bukkit lookups go through a Runtime, DiscordRuntime by
 * default. Callbacks hop back to the server thread before linking, and every failure is only
 * logged, never retried.
 */
package codes.castled.allium.chat;

import codes.castled.allium.PluginStart;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.api.Subscribe;
import github.scarsz.discordsrv.api.events.DiscordGuildMessagePreProcessEvent;
import github.scarsz.discordsrv.api.events.DiscordReadyEvent;
import github.scarsz.discordsrv.api.events.GameChatMessagePreProcessEvent;
import github.scarsz.discordsrv.dependencies.jda.api.JDA;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Member;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.events.message.guild.GuildMessageDeleteEvent;
import github.scarsz.discordsrv.dependencies.jda.api.hooks.ListenerAdapter;
import github.scarsz.discordsrv.dependencies.json.JSONObject;
import github.scarsz.discordsrv.dependencies.okhttp3.Call;
import github.scarsz.discordsrv.dependencies.okhttp3.Callback;
import github.scarsz.discordsrv.dependencies.okhttp3.MediaType;
import github.scarsz.discordsrv.dependencies.okhttp3.Request;
import github.scarsz.discordsrv.dependencies.okhttp3.RequestBody;
import github.scarsz.discordsrv.dependencies.okhttp3.Response;
import github.scarsz.discordsrv.util.DiscordUtil;
import github.scarsz.discordsrv.util.MessageUtil;
import github.scarsz.discordsrv.util.PlaceholderUtil;
import github.scarsz.discordsrv.util.WebhookUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class DiscordChatRelay implements ChatRelay {
   /**
    * usesDefaultWebhookBody compares against an identical literal, not this constant, so the two
    * must change together.
    */
   static final String DEFAULT_DISCORD_OUT = "{player}: {message}";
   private final PluginStart plugin;
   private final ChatService service;
   private final DiscordChatRelay.Runtime backend;
   /**
    * Runs webhook sends off the calling thread; if it refuses a task, send catches
    * RejectedExecutionException and logs a failure.
    */
   private final Executor worker;
   /**
    * Maps chat message id to the action that deletes its Discord copy. Insertion order lets link
    * evict the oldest entries, and all access synchronizes on this map.
    */
   private final LinkedHashMap<String, Runnable> linked;
   /**
    * Volatile because worker tasks and HTTP callbacks read it without taking a lock.
    */
   private volatile boolean closed;
   /**
    * The JDA instance that currently carries the deletes listener, compared by identity so a new
    * instance gets the listener moved to it.
    */
   private Object hookedJda;
   /**
    * Passes the id of every guild message deletion to the service, whether or not this relay
    * posted that message.
    */
   private final ListenerAdapter deletes;

   public DiscordChatRelay(PluginStart start, ChatService service) {
      this(start, service, new DiscordRuntime());
   }

   /**
    * hookDeletes reads deletes and backend, so those are assigned before it runs.
    */
   DiscordChatRelay(PluginStart plugin, ChatService service, DiscordChatRelay.Runtime backend) {
      this.linked = new LinkedHashMap<>();
      this.deletes = new ListenerAdapter() {
         public void onGuildMessageDelete(GuildMessageDeleteEvent event) {
            DiscordChatRelay.this.service.discordDeleted(event.getMessageId());
         }
      };
      this.plugin = plugin;
      this.service = service;
      this.backend = backend;
      this.worker = plugin.getScheduler().boundedPool("Allium-Chat-Relay", 1, 64);
      backend.subscribe(this);
      // Hooks now if JDA is already connected; if jda() is still null, the ready handler retries
      // later.
      this.hookDeletes();
   }

   @Subscribe
   public void ready(DiscordReadyEvent event) {
      this.hookDeletes();
   }

   /**
    * Synchronized because both the constructor and ready events call it. An identical instance is
    * a no-op, so repeated ready events never add a second listener, and nothing is hooked after
    * close.
    */
   private synchronized void hookDeletes() {
      JDA jda = this.backend.jda();
      if (!this.closed && jda != null && this.hookedJda != jda) {
         if (this.hookedJda instanceof JDA) {
            ((JDA)this.hookedJda).removeEventListener(new Object[]{this.deletes});
         }

         jda.addEventListener(new Object[]{this.deletes});
         this.hookedJda = jda;
      }
   }

   /**
    * DiscordSRV would otherwise post the same game message that send posts itself.
    */
   @Subscribe
   public void preventDefaultRelay(GameChatMessagePreProcessEvent event) {
      if (this.service.ownsChat()) {
         event.setCancelled(true);
      }
   }

   @Subscribe
   public void incoming(DiscordGuildMessagePreProcessEvent event) {
      // Channels with an empty discordId never equal a real channel id, so only explicitly mapped
      // channels take Discord input.
      if (!this.closed && !event.isCancelled() && this.service.ownsChat()) {
         ChatSettings.Channel channel = this.service.settings().channels().values().stream().filter((candidate) -> !candidate.local() && !candidate.excludeFromDiscord()).filter((candidate) -> candidate.discordId().equals(event.getChannel().getId())).findFirst().orElse(null);
         if (channel != null) {
            // Cancelled even for bot and webhook messages, but only human, non-webhook messages
            // reach inbound, so the relay's own webhook posts are not fed back into chat.
            event.setCancelled(true);
            if (!event.getAuthor().isBot() && !event.getMessage().isWebhookMessage()) {
               // Prefers the member's server nickname and falls back to the account name when the
               // event carries no member.
               this.service.inbound(event.getMessage().getId(), event.getChannel().getId(), event.getMember() == null ? event.getAuthor().getName() : event.getMember().getEffectiveName(), event.getMessage().getContentDisplay());
            }
         }
      }
   }

   @Override
   public void send(final ChatHistory.Message message, final ChatSettings.Channel channel, final String playerName, String text) {
      // Messages deleted before sending are skipped entirely.
      if (!this.closed && !channel.excludeFromDiscord() && !message.deleted().get()) {
         // An explicit channel names its own Discord id; otherwise DiscordSRV's channel mapping
         // decides. A missing destination is logged only for explicit channels, so unmapped
         // channels are skipped silently.
         boolean explicitChannel = !channel.discordId().isEmpty();
         final JDA jda = this.backend.jda();
         if (jda == null) {
            if (explicitChannel) {
               this.failed(message.id());
            }

         } else {
            final TextChannel textChannel = explicitChannel ? jda.getTextChannelById(channel.discordId()) : this.backend.mappedChannel(channel, this.service.settings().defaultChannel());
            if (textChannel == null) {
               if (explicitChannel) {
                  this.failed(message.id());
               }

            } else {
               final String destinationId = explicitChannel ? channel.discordId() : textChannel.getId();
               // A null or empty display name falls back to the plain player name.
               String displayName = this.backend.displayName(message.sender(), playerName);
               if (displayName == null || displayName.isEmpty()) {
                  displayName = playerName;
               }

               // Webhook delivery is used when either the channel or the backend's global setting
               // asks for it.
               boolean useWebhook = channel.webhook() || this.backend.webhookDeliveryEnabled();
               if (!useWebhook) {
                  // Example: "{player}: {message}" with Steve and "hi" gives "Steve: hi". The
                  // message is substituted last, so placeholder-like text typed by the player
                  // stays literal.
                  String formatted = channel.discordOut().replace("{player}", playerName).replace("{displayname}", displayName).replace("{message}", text);
                  if (formatted.length() > 1900) {
                     formatted = formatted.substring(0, 1900);
                  }

                  textChannel.sendMessage(formatted).allowedMentions(List.of()).queue((sent) -> {
                     // allowedMentions with an empty list stops any pings. On success the delete
                     // action is linked on the server thread, and a failed Discord deletion is
                     // only logged.
                     this.plugin.getScheduler().runOnServer(() -> this.link(message, () -> {
                           sent.delete().queue((ignored) -> {
                           }, (deleteError) -> {
                              this.failed(message.id());
                           });
                        }));
                  }, (error) -> {
                     this.failed(message.id());
                  });
               } else {
                  // displayName is reassigned above, so it needs an effectively final copy for the
                  // lambdas.
                  final String webhookDisplayName = displayName;

                  try {
                     this.worker.execute(() -> {
                        try {
                           // Rechecked because the task may wait in the queue while the relay
                           // closes or the message is deleted.
                           if (this.closed || message.deleted().get()) {
                              return;
                           }

                           String url = this.backend.webhook(textChannel);
                           if (url == null) {
                              this.failed(message.id());
                              return;
                           }

                           // A null payload means the backend has no formatter, so the relay
                           // builds its own.
                           DiscordChatRelay.WebhookPayload payload = this.backend.formatWebhook(message.sender(), playerName, webhookDisplayName, channel, textChannel, text);
                           if (payload == null) {
                              payload = DiscordChatRelay.defaultWebhookPayload(playerName, webhookDisplayName, channel, text);
                           }

                           // Filtered or blank payloads are dropped without logging a failure.
                           if (!payload.filtered() && payload.content() != null && !payload.content().isBlank()) {
                              JSONObject body = new JSONObject();
                              body.put("content", payload.content());
                              body.put("username", payload.username());
                              if (payload.avatarUrl() != null && !payload.avatarUrl().isBlank()) {
                                 body.put("avatar_url", payload.avatarUrl());
                              }

                              // An empty parse list stops the webhook post from pinging anyone.
                              body.put("allowed_mentions", new JSONObject().put("parse", new ArrayList()));
                              // wait=true makes Discord return the created message, whose id is needed for later deletion
                              Request request = (new Request.Builder()).url(url + "?wait=true").post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
                              // Sent asynchronously on JDA's own OkHttp client; onFailure covers
                              // transport errors only.
                              jda.getHttpClient().newCall(request).enqueue(new Callback() {
                                 public void onFailure(Call call, IOException e) {
                                    DiscordChatRelay.this.failed(message.id());
                                 }

                                 public void onResponse(Call call, Response response) throws IOException {
                                    // try-with-resources closes the response on every path,
                                    // including the failure branches.
                                    try (Response closing = response) {
                                       if (response.isSuccessful() && response.body() != null) {
                                          JSONObject reply = new JSONObject(response.body().string());
                                          String messageId = reply.optString("id", "");
                                          // The id is later appended to a URL path, so only 5 to
                                          // 24 digits are accepted. A reply without channel_id
                                          // passes, because optString then returns destinationId
                                          // itself.
                                          if (messageId.matches("[0-9]{5,24}") && (destinationId == null || destinationId.isEmpty() || destinationId.equals(reply.optString("channel_id", destinationId)))) {
                                             DiscordChatRelay.this.plugin.getScheduler().runOnServer(() -> {
                                                DiscordChatRelay.this.link(message, () -> {
                                                   // The delete action sends DELETE to the webhook URL
                                                   // plus /messages/ and the stored id.
                                                   jda.getHttpClient().newCall((new Request.Builder()).url(url + "/messages/" + messageId).delete().build()).enqueue(new Callback() {
                                                      public void onFailure(Call deleteCall, IOException deleteError) {
                                                         DiscordChatRelay.this.failed(message.id());
                                                      }

                                                      public void onResponse(Call deleteCall, Response deleteResponse) {
                                                         try (Response closingDelete = deleteResponse) {
                                                            if (!deleteResponse.isSuccessful()) {
                                                               DiscordChatRelay.this.failed(message.id());
                                                            }

                                                         }

                                                      }
                                                   });
                                                });
                                             });
                                          } else {
                                             DiscordChatRelay.this.failed(message.id());
                                          }
                                       } else {
                                          DiscordChatRelay.this.failed(message.id());
                                       }

                                    }

                                 }
                              });
                           }
                        } catch (Exception e) {
                           // Any exception inside the task, from formatting to request building,
                           // ends as a logged failure.
                           this.failed(message.id());
                        }

                     });
                  } catch (RejectedExecutionException e) {
                     this.failed(message.id());
                  }
               }

            }
         }
      }
   }

   /**
    * True for null, blank, or the default after trimming. For example "  {player}: {message} "
    * counts as default, so the webhook body carries only the raw text and the username shows the
    * player.
    */
   static boolean usesDefaultWebhookBody(String discordOut) {
      if (discordOut == null) {
         return true;
      } else {
         String trimmed = discordOut.trim();
         return trimmed.isEmpty() || trimmed.equals("{player}: {message}");
      }
   }

   static String formatCustomWebhookOut(String format, String playerName, String displayName, String text) {
      return format.replace("{player}", playerName).replace("{displayname}", displayName).replace("{message}", text);
   }

   /**
    * Example: discordOut "[{displayname}] {message}", display name Steve and text "hi" give
    * content "[Steve] hi" and username "Steve". A blank result is marked filtered.
    */
   static DiscordChatRelay.WebhookPayload defaultWebhookPayload(String playerName, String displayName, ChatSettings.Channel channel, String text) {
      String content = usesDefaultWebhookBody(channel.discordOut()) ? text : formatCustomWebhookOut(channel.discordOut(), playerName, displayName, text);
      if (content.length() > 1900) {
         content = content.substring(0, 1900);
      }

      String username = displayName == null || displayName.isBlank() ? playerName : displayName;
      if (username.length() > 80) {
         username = username.substring(0, 80);
      }

      // A null avatar leaves avatar_url out of the request body.
      return new DiscordChatRelay.WebhookPayload(username, null, content, content.isBlank());
   }

   /**
    * Regexes run first, on the raw template and body, so they never see the Discord names
    * substituted afterwards.
    */
   static DiscordChatRelay.WebhookPayload finalizeWebhookPayload(String usernameTemplate, String avatarUrl, String content, String strippedDisplayName, String playerName, Map<Pattern, String> regexes, String discordName, String discordUsername, String discordAvatarUrl, boolean avatarFromDiscord, boolean usernameFromDiscord) {
      String username = usernameTemplate == null ? "" : usernameTemplate;
      String body = content == null ? "" : content;
      String avatar = avatarUrl;
      if (regexes != null) {
         Iterator<Map.Entry<Pattern, String>> iterator = regexes.entrySet().iterator();

         while(iterator.hasNext()) {
            Map.Entry<Pattern, String> entry = iterator.next();
            // Every pattern rewrites both username and body, in the map's iteration order, each
            // applied to the previous result.
            username = entry.getKey().matcher(username).replaceAll(entry.getValue());
            body = entry.getKey().matcher(body).replaceAll(entry.getValue());
            // a regex that blanks either part filters the whole message
            if (username.isBlank() || body.isBlank()) {
               return new DiscordChatRelay.WebhookPayload("", avatar, "", true);
            }
         }
      }

      // Null Discord names replace their placeholders with empty text.
      String finalUsername = username.replace("%discordname%", discordName != null ? discordName : "").replace("%discordusername%", discordUsername != null ? discordUsername : "");
      // When enabled, a linked member's nickname replaces the whole username, not just the
      // placeholder.
      if (discordName != null && usernameFromDiscord && !discordName.isBlank()) {
         finalUsername = discordName;
      }

      if (discordAvatarUrl != null && avatarFromDiscord && !discordAvatarUrl.isBlank()) {
         avatar = discordAvatarUrl;
      }

      // Blank usernames fall back to the stripped display name, then the player name, then empty
      // text.
      if (finalUsername.isBlank()) {
         finalUsername = strippedDisplayName != null && !strippedDisplayName.isBlank() ? strippedDisplayName : (playerName == null ? "" : playerName);
      }

      // Usernames are cut to 80 characters and bodies to 1900.
      if (finalUsername.length() > 80) {
         finalUsername = finalUsername.substring(0, 80);
      }

      if (body.length() > 1900) {
         body = body.substring(0, 1900);
      }

      // A body left blank after all processing marks the payload filtered, so send posts nothing.
      return body.isBlank() ? new DiscordChatRelay.WebhookPayload(finalUsername, avatar, "", true) : new DiscordChatRelay.WebhookPayload(finalUsername, avatar, body, false);
   }

   /**
    * Called on the server thread after a post succeeds. If the message was deleted meanwhile, the
    * action runs at once instead of being stored; after close it is neither stored nor run.
    */
   private void link(ChatHistory.Message message, Runnable deleteAction) {
      boolean runNow = false;
      synchronized(this.linked) {
         if (message.deleted().get()) {
            runNow = true;
         } else if (!this.closed) {
            this.linked.put(message.id(), deleteAction);

            // Past 4096 entries the oldest links are dropped, and those messages can no longer be
            // removed from Discord.
            while(this.linked.size() > 4096) {
               this.linked.remove(this.linked.keySet().iterator().next());
            }
         }
      }

      // Run outside the lock so the network request is not issued while the map is held.
      if (runNow) {
         deleteAction.run();
      }

   }

   /**
    * Removing before running means each delete action runs at most once; unknown ids do nothing.
    */
   @Override
   public void delete(String messageId) {
      Runnable deleteAction;
      synchronized(this.linked) {
         deleteAction = this.linked.remove(messageId);
      }

      if (deleteAction != null) {
         deleteAction.run();
      }

   }

   /**
    * Only logs; neither sends nor deletions are ever retried.
    */
   private void failed(String messageId) {
      this.plugin.logger().warning("Discord chat relay operation unavailable for " + messageId + "; no automatic resend.");
   }

   @Override
   public void close() {
      // Set first so queued worker tasks and pending link calls stop before the links are cleared.
      this.closed = true;
      this.backend.unsubscribe(this);
      synchronized(this) {
         if (this.hookedJda instanceof JDA) {
            // Removes the listener from the JDA instance that carries it.
            ((JDA)this.hookedJda).removeEventListener(new Object[]{this.deletes});
         }

         this.hookedJda = null;
      }

      synchronized(this.linked) {
         this.linked.clear();
      }
   }

   /**
    * Default methods leave webhook delivery off, map no channels, keep the fallback name and
    * return no formatter, so the relay's own defaults apply.
    */
   interface Runtime {
      JDA jda();

      String user(UUID playerId);

      String webhook(TextChannel channel);

      void subscribe(Object listener);

      void unsubscribe(Object listener);

      default boolean webhookDeliveryEnabled() {
         return false;
      }

      default TextChannel mappedChannel(ChatSettings.Channel channel, String defaultChannel) {
         return null;
      }

      default String displayName(UUID playerId, String fallback) {
         return fallback;
      }

      default DiscordChatRelay.WebhookPayload formatWebhook(UUID playerId, String playerName, String displayName, ChatSettings.Channel channel, TextChannel textChannel, String text) {
         return null;
      }
   }

   private static final class DiscordRuntime implements DiscordChatRelay.Runtime {
      @Override
      public JDA jda() {
         DiscordSRV discord = DiscordSRV.getPlugin();
         // Null while DiscordSRV is not loaded, which send treats as Discord being unavailable.
         return discord == null ? null : discord.getJda();
      }

      @Override
      public String user(UUID playerId) {
         DiscordSRV discord = DiscordSRV.getPlugin();
         // Returns the linked Discord account id, or null when the player has none or no link
         // manager exists.
         return discord != null && discord.getAccountLinkManager() != null ? discord.getAccountLinkManager().getDiscordId(playerId) : null;
      }

      @Override
      public String webhook(TextChannel channel) {
         return WebhookUtil.getWebhookUrlToUseForChannel(channel);
      }

      @Override
      public void subscribe(Object listener) {
         DiscordSRV.api.subscribe(listener);
      }

      @Override
      public void unsubscribe(Object listener) {
         DiscordSRV.api.unsubscribe(listener);
      }

      @Override
      public boolean webhookDeliveryEnabled() {
         return DiscordSRV.config().getBoolean("Experiment_WebhookChatMessageDelivery");
      }

      @Override
      public TextChannel mappedChannel(ChatSettings.Channel channel, String defaultChannel) {
         DiscordSRV discord = DiscordSRV.getPlugin();
         if (discord == null) {
            return null;
         } else {
            TextChannel destination = discord.getDestinationTextChannelForGameChannelName(channel.id());
            if (destination == null && channel.id().equals(defaultChannel)) {
               destination = discord.getDestinationTextChannelForGameChannelName("global");
               if (destination == null) {
                  destination = discord.getMainTextChannel();
               }
            }

            return destination;
         }
      }

      @Override
      public String displayName(UUID playerId, String fallback) {
         Player player = Bukkit.getPlayer(playerId);
         if (player != null) {
            String name = player.getDisplayName();
            if (name != null && !name.isEmpty()) {
               return name;
            }
         }

         return fallback;
      }

      @Override
      public DiscordChatRelay.WebhookPayload formatWebhook(UUID playerId, String playerName, String displayName, ChatSettings.Channel channel, TextChannel textChannel, String text) {
         Player player = Bukkit.getPlayer(playerId);
         OfflinePlayer offlinePlayer = player != null ? player : Bukkit.getOfflinePlayer(playerId);
         // Prefers the name passed in, then the stored offline name, then empty text.
         String username = playerName != null && !playerName.isEmpty() ? playerName : (offlinePlayer.getName() != null ? offlinePlayer.getName() : "");
         String shownName = displayName != null && !displayName.isEmpty() ? displayName : username;
         String avatarUrl;
         try {
            if (player != null) {
               avatarUrl = DiscordSRV.getAvatarUrl(player);
            } else {
               avatarUrl = DiscordSRV.getAvatarUrl(username, playerId);
            }
         } catch (RuntimeException e) {
            // An avatar lookup failure only loses the avatar, not the message.
            avatarUrl = null;
         }

         String usernameFormat = DiscordSRV.config().getString("Experiment_WebhookChatMessageUsernameFormat");
         if (usernameFormat == null || usernameFormat.isBlank()) {
            usernameFormat = "%displayname%";
         }

         // Display name and username are substituted before placeholders are resolved, and the
         // result is stripped of formatting.
         String webhookUsername = MessageUtil.strip(PlaceholderUtil.replacePlaceholdersToDiscord(usernameFormat.replace("%displayname%", shownName).replace("%username%", username), offlinePlayer));
         String content;
         if (DiscordChatRelay.usesDefaultWebhookBody(channel.discordOut())) {
            String messageFormat = DiscordSRV.config().getString("Experiment_WebhookChatMessageFormat");
            if (messageFormat == null || messageFormat.isBlank()) {
               messageFormat = "%message%";
            }

            content = PlaceholderUtil.replacePlaceholdersToDiscord(messageFormat.replace("%displayname%", shownName).replace("%username%", username).replace("%message%", text), offlinePlayer);
         } else {
            // A custom channel format gets the stripped display name.
            content = DiscordChatRelay.formatCustomWebhookOut(channel.discordOut(), username, MessageUtil.strip(shownName), text);
         }

         if (textChannel != null && textChannel.getGuild() != null) {
            content = DiscordUtil.translateEmotes(content, textChannel.getGuild());
         }

         DiscordSRV discord = DiscordSRV.getPlugin();
         // Without DiscordSRV loaded, no game regexes apply.
         Map regexes = discord == null ? Map.of() : discord.getGameRegexes();
         String discordId = this.user(playerId);
         Member member = discordId == null ? null : DiscordUtil.getMemberById(discordId);
         String discordName = member == null ? null : member.getEffectiveName();
         String discordUsername = member == null ? null : member.getUser().getName();
         String discordAvatarUrl = member == null ? null : member.getUser().getEffectiveAvatarUrl();
         return DiscordChatRelay.finalizeWebhookPayload(webhookUsername, avatarUrl, content, MessageUtil.strip(shownName), username, regexes, discordName, discordUsername, discordAvatarUrl, DiscordSRV.config().getBoolean("Experiment_WebhookChatMessageAvatarFromDiscord"), DiscordSRV.config().getBoolean("Experiment_WebhookChatMessageUsernameFromDiscord"));
      }
   }

   /**
    * filtered true tells send to post nothing.
    */
   record WebhookPayload(String username, String avatarUrl, String content, boolean filtered) {
   }
}
