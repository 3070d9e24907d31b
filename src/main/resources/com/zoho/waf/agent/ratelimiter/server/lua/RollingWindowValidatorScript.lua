-- Rolling window of a server scope rate limit (ServerRollingWindow.fetchInfoFromRedis).
-- KEYS[1]: accesses of the rate limit key: hash of time frame start time -> access count ("vts": violation times)
-- KEYS[2]: lock of the key: hash of the violation (see ServerRollingWindow.LockInfo) and the violated duration's count
-- ARGV: current time, hip code, hip digest, time frame length, longest duration, credit score,
--       1 (count the access and lock on violation) or 0 (check only), then per rule (by duration):
--       duration, threshold, lock period, lock type (REJECT/HIP), watch time, violation limit, lock factor
-- Returns the lock as field, value, ... when the key is locked, else each duration and its access count.
local now = tonumber(ARGV[1])
local frameLength = tonumber(ARGV[4])
local longestDuration = tonumber(ARGV[5])
local credit = tonumber(ARGV[6])
local countAndLock = ARGV[7] == '1'

local lock = redis.call('HGETALL', KEYS[2])
if #lock > 0 then
    return lock
end

local frameStart = now - (now % frameLength)
local frames = {}
local stored = redis.call('HGETALL', KEYS[1])
for i = 1, #stored, 2 do
    local frameTime = tonumber(stored[i])
    if frameTime then
        if frameTime + frameLength <= now - longestDuration then
            if countAndLock then
                redis.call('HDEL', KEYS[1], stored[i])
            end
        else
            frames[#frames + 1] = { frameTime, tonumber(stored[i + 1]) }
        end
    end
end
table.sort(frames, function(a, b) return a[1] < b[1] end)

local result = {}
for base = 8, #ARGV, 7 do
    local duration = tonumber(ARGV[base])
    local threshold = tonumber(ARGV[base + 1])
    local windowStart = now - duration
    local count, firstFrameTime, firstFrameCount = 0, nil, 0
    for _, frame in ipairs(frames) do
        if frame[1] + frameLength > windowStart then
            count = count + frame[2]
            if not firstFrameTime then
                firstFrameTime, firstFrameCount = frame[1], frame[2]
            end
        end
    end
    if count + credit > threshold then
        lock = { 'vtd', ARGV[base], 'vt', ARGV[1], 'vtsatft', string.format('%.0f', firstFrameTime or frameStart),
                 'vtsatfac', tostring(firstFrameCount), ARGV[base], tostring(count) }
        local lockPeriod = tonumber(ARGV[base + 2])
        if ARGV[base + 3] == 'HIP' then
            table.insert(lock, 'hc'); table.insert(lock, ARGV[2])
            table.insert(lock, 'hd'); table.insert(lock, ARGV[3])
            if lockPeriod < 1 then
                lockPeriod = duration
            end
        else
            -- progressive lock: each violation within the watch time beyond the violation limit multiplies the lock period
            local watchTime = tonumber(ARGV[base + 4])
            if watchTime > 0 then
                local violations = { ARGV[1] }
                for violationTime in string.gmatch(redis.call('HGET', KEYS[1], 'vts') or '', '[^,]+') do
                    if tonumber(violationTime) > now - watchTime then
                        violations[#violations + 1] = violationTime
                    end
                end
                local beyondLimit = #violations - tonumber(ARGV[base + 5])
                if beyondLimit > 0 then
                    lockPeriod = lockPeriod * math.pow(tonumber(ARGV[base + 6]), beyondLimit)
                end
                if countAndLock then
                    redis.call('HSET', KEYS[1], 'vts', table.concat(violations, ','))
                end
            end
            table.insert(lock, 'lp'); table.insert(lock, string.format('%.0f', lockPeriod))
        end
        if countAndLock then
            -- the accesses before the lock are not counted again once it is lifted
            for _, frame in ipairs(frames) do
                redis.call('HDEL', KEYS[1], string.format('%.0f', frame[1]))
            end
            redis.call('HSET', KEYS[2], unpack(lock))
            redis.call('PEXPIRE', KEYS[2], lockPeriod)
        end
        return lock
    end
    result[#result + 1] = ARGV[base]
    result[#result + 1] = tostring(count + (countAndLock and credit or 0))
end

if countAndLock then
    redis.call('HINCRBY', KEYS[1], string.format('%.0f', frameStart), credit)
    redis.call('PEXPIRE', KEYS[1], longestDuration + frameLength)
end
return result
