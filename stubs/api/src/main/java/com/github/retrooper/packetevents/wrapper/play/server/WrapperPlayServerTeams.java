// Stand-in for com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTeams (PacketEvents), written from the plug-in's calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

// Creates, updates or removes a client-side scoreboard team and names its member entries.
public class WrapperPlayServerTeams extends PacketWrapper<WrapperPlayServerTeams> {
    /**
     * TeamMode here lacks PacketEvents' ADD_ENTITIES and REMOVE_ENTITIES modes, and the next three
     * enums hold one constant each where the library lists further visibility, collision and
     * option values.
     */
    public enum TeamMode { CREATE, REMOVE, UPDATE }
    public enum NameTagVisibility { ALWAYS }
    public enum CollisionRule { ALWAYS }
    public enum OptionData { NONE }

    private String teamName;
    private TeamMode teamMode;
    private Optional<ScoreBoardTeamInfo> teamInfo;
    private List<String> players;

    public WrapperPlayServerTeams(String teamName, TeamMode teamMode, Optional<ScoreBoardTeamInfo> teamInfo, String... entities) {
        this(teamName, teamMode, teamInfo, List.of(entities));
    }

    public WrapperPlayServerTeams(String teamName, TeamMode teamMode, ScoreBoardTeamInfo teamInfo, String... entities) {
        this(teamName, teamMode, Optional.ofNullable(teamInfo), List.of(entities));
    }

    public WrapperPlayServerTeams(String teamName, TeamMode teamMode, ScoreBoardTeamInfo teamInfo, Collection<String> entities) {
        this(teamName, teamMode, Optional.ofNullable(teamInfo), entities);
    }

    private WrapperPlayServerTeams(String teamName, TeamMode teamMode, Optional<ScoreBoardTeamInfo> teamInfo, Collection<String> entities) {
        super(PacketType.Play.Server.TEAMS);
        this.teamName = teamName;
        this.teamMode = teamMode;
        this.teamInfo = teamInfo;
        this.players = List.copyOf(entities);
    }

    public String getTeamName() { return teamName; }

    public TeamMode getTeamMode() { return teamMode; }

    public Optional<ScoreBoardTeamInfo> getTeamInfo() { return teamInfo; }

    public Collection<String> getPlayers() { return players; }

    @Override public void copy(WrapperPlayServerTeams wrapper) {
        this.teamName = wrapper.teamName;
        this.teamMode = wrapper.teamMode;
        this.teamInfo = wrapper.teamInfo;
        this.players = wrapper.players;
    }

    public record ScoreBoardTeamInfo(Component displayName, Component prefix, Component suffix,
            NameTagVisibility tagVisibility, CollisionRule collisionRule, NamedTextColor color, OptionData optionData) {}
}
