stand-in stream: commentary
