/*
 * Buffers live attacks in a size-bounded WAFQueue and pushes them to the WAF server in batches
 * through LiveAttackSender.
 */
package com.zoho.waf.agent.attack;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.WAFQueue;
import com.zoho.waf.util.format.FormatFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class LiveAttackQueue extends WAFQueue<LiveAttack> {

    private static final Logger LOGGER = Logger.getLogger(LiveAttackQueue.class.getName());

    private final WAFAgentProxy agent;

    public LiveAttackQueue(WAFAgentProxy agent, int queueSize) {
        super(queueSize);
        this.agent = agent;
    }

    @Override
    protected void process(LiveAttack liveAttack) throws WAFAgentServerCallException, WAFAgentException, IOException {
        Collection<LiveAttack> liveAttacks = new ArrayList<LiveAttack>();
        liveAttacks.add(liveAttack);
        collectRemainings(liveAttacks);
        LiveAttackSender liveAttackSender = new LiveAttackSender(agent, liveAttacks);
        try {
            liveAttackSender.send();
        } catch(WAFAgentServerCallException | WAFAgentException | IOException e) {
            // The failed batch is logged as its JSON records joined with no separator, and the
            // exception is rethrown unchanged to the caller of process.
            LOGGER.log(Level.INFO, "Exception occurred while pushing live attacks \"{0}\"", liveAttacks.stream().map(attack -> attack.getData(FormatFactory.JSON).getOriginal().toString()).collect(Collectors.joining()));
            throw e;
        }
    }
}
